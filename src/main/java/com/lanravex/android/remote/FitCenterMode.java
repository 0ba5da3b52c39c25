/*
 * A ScalingMode for FIT_CENTER that does not scroll; applying it runs the base setup and then puts
 * the canvas's absolute offsets and scroll position back at the origin.
 */
package com.lanravex.android.remote;

import android.widget.ImageView;

class FitCenterMode extends ScalingMode {
    FitCenterMode() {
        super(R.id.scaleFitCenter, ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    int getLabelResId() {
        return R.string.fitCenterLabel;
    }

    @Override
    boolean isScrollable() {
        return false;
    }

    @Override
    void applyTo(RemoteActivity activity) {
        super.applyTo(activity);
        RemoteCanvas canvas = activity.canvas;
        canvas.absoluteY = canvas.absoluteX = 0;
        canvas.scrollTo(0, 0);
    }
}
