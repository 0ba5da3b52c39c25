/*
 * Holds the settings of one remote session: the socket, credentials, color model, scale mode,
 * input mode, cursor and repeater options, follow flags, system ids and a Bundle of extras. The
 * constructor gives every setting except the socket, the ids and the repeater flag a default, so
 * most getters return a value before any setter is called. The scale mode is kept as the name of
 * an ImageView.ScaleType and turned back into the enum on each read.
 */
package com.lanravex.android.remote;

import android.os.Bundle;
import android.widget.ImageView;

import java.net.Socket;

public class ControlBean {
    private Socket socket;

    private String remoteLogIndex;

    private String userName;
    private String password;
    private String colorModel;
    private String scaleMode;
    private String inputMode;

    private boolean useLocalCursor;
    private boolean useRepeater;

    private String repeaterId;

    private long forceFull;
    private boolean followPan;
    private boolean followMouse;
    private String controlSystemId;
    private String currentSystemId;

    /**
     * Created with the bean and returned as is by getExtras, so callers never see null and all
     * write into this one Bundle.
     */
    private Bundle extras = new Bundle();


    /**
     * Defaults: empty user name, password and repeater id, local cursor on, the C24bitLow color
     * mode value, MATRIX scaling, TOUCH_ZOOM_MODE input, forceFull 1 and both follow flags off.
     */
    public ControlBean() {
        setUserName("");
        setPassword("");
        setUseLocalCursor(true);

        setColorModel(ColorMode.C24bitLow.getValue());
        // String.valueOf on an enum gives its name, here "MATRIX", which is the form getScaleMode
        // passes back to valueOf.
        setScaleMode(String.valueOf(ImageView.ScaleType.MATRIX));
        setInputMode("TOUCH_ZOOM_MODE");
        setRepeaterId("");
        setForceFull(1L);
        setFollowPan(false);
        setFollowMouse(false);
    }


    public void reserve(int index) {
    }


    public String getColorModel() {
        return colorModel;
    }


    public Bundle getExtras() {
        return extras;
    }


    public long getForceFull() {
        return forceFull;
    }


    public String getInputMode() {
        return inputMode;
    }


    public String getPassword() {
        return password;
    }


    public String getRepeaterId() {
        return repeaterId;
    }


    /**
     * valueOf throws IllegalArgumentException when setScaleMode was given a string that is not a
     * ScaleType constant name, and NullPointerException when it was given null.
     */
    public ImageView.ScaleType getScaleMode() {
        return ImageView.ScaleType.valueOf(scaleMode);
    }


    public Socket getSocket() {
        return socket;
    }


    public String getUserName() {
        return userName;
    }



    public boolean isFollowPan() {
        return followPan;
    }


    public boolean isUseLocalCursor() {
        return useLocalCursor;
    }


    public boolean isUseRepeater() {
        return useRepeater;
    }


    public void setColorModel(String colorModel) {
        this.colorModel = colorModel;
    }


    public void setControlSystemId(String controlSystemId) {
        this.controlSystemId = controlSystemId;
    }


    public void setCurrentSystemId(String currentSystemId) {
        this.currentSystemId = currentSystemId;
    }


    public void setFollowMouse(boolean followMouse) {
        this.followMouse = followMouse;
    }


    public void setFollowPan(boolean followPan) {
        this.followPan = followPan;
    }


    public void setForceFull(long forceFull) {
        this.forceFull = forceFull;
    }


    public void setInputMode(String inputMode) {
        this.inputMode = inputMode;
    }


    public void setPassword(String password) {
        this.password = password;
    }


    public void setRepeaterId(String repeaterId) {
        this.repeaterId = repeaterId;
    }


    public void setScaleMode(String scaleMode) {
        this.scaleMode = scaleMode;
    }


    public void setSocket(Socket socket) {
        this.socket = socket;
    }


    public void setUseLocalCursor(boolean useLocalCursor) {
        this.useLocalCursor = useLocalCursor;
    }


    public void setUseRepeater(boolean useRepeater) {
        this.useRepeater = useRepeater;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }


    @Override
    public String toString() {
        return "ControlBean{" +
                "socket=" + socket +
                ", remoteLogIndex='" + remoteLogIndex + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", colorModel='" + colorModel + '\'' +
                ", scaleMode='" + scaleMode + '\'' +
                ", inputMode='" + inputMode + '\'' +
                ", useLocalCursor=" + useLocalCursor +
                ", useRepeater=" + useRepeater +
                ", repeaterId='" + repeaterId + '\'' +
                ", forceFull=" + forceFull +
                ", followPan=" + followPan +
                ", followMouse=" + followMouse +
                ", controlSystemId='" + controlSystemId + '\'' +
                ", currentSystemId='" + currentSystemId + '\'' +
                ", extras=" + extras +
                '}';
    }
}
