/*
 * Shows a full-width dialog with a text field and a send button. A non-empty entry is passed to
 * the owning activity's input handlers through sendUrl and the dialog closes; an empty field
 * leaves it open.
 */
package com.lanravex.android.remote;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.apache.log4j.Logger;

public class UrlInputDialog extends Dialog {
    private static final Logger logger = Logger.getLogger(UrlInputDialog.class);
    static Logger getLogger() { return logger; }

    Context context;
    RemoteSession app;
    RemoteActivity activity;

    /**
     * 생성자
     * @param c Context
     */
    public UrlInputDialog(Context c){
        super(c, R.style.RemoteDialog);
        context = c;
        app=(RemoteSession)c.getApplicationContext();
        // The dialog must be created from a RemoteActivity, and its application must be a
        // RemoteSession, or the casts fail.
        activity = (RemoteActivity) c;
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_input_dialog);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setTitle(R.string.urlInputTitle);

        final EditText urlInput = (EditText) findViewById(R.id.urlInput);
        final Button sendButton = (Button) findViewById(R.id.urlSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = urlInput.getText().toString();
                // Only a zero-length field is refused; whitespace-only text is sent as it is.
                if (!TextUtils.isEmpty(url)) {
                    activity.canvas.inputHandlers.sendUrl(url);
                    logger.debug( "send url : " + url);
                    dismiss();
                }
            }
        });
    }
}
