package com.lanravex.android.remote;

import android.widget.ImageView;

/**
 * How the remote screen is fitted to the view. id is the mode's menu item.
 */
abstract class ScalingMode {
    final int id;
    final ImageView.ScaleType scaleType;

    ScalingMode(int id, ImageView.ScaleType scaleType) {
        this.id = id;
        this.scaleType = scaleType;
    }

    abstract int getLabelResId();

    /**
     * When false, RemoteCanvas.panBy ignores every pan.
     */
    abstract boolean isScrollable();

    void applyTo(RemoteActivity activity) {
        // Set first, so panBy checks the new mode from the start.
        activity.canvas.scaling = this;
        activity.canvas.setScaleType(scaleType);
        // FIT_CENTER computes its scale into the view's own matrix, which MATRIX would then keep
        activity.canvas.setImageMatrix(null);
    }

    /** The mode of a ControlBean scale type: FIT_CENTER fits, any other shows the screen 1:1. */
    static ScalingMode forScaleType(ImageView.ScaleType scaleType) {
        // Every scale type other than FIT_CENTER falls into MatrixMode.
        return scaleType == ImageView.ScaleType.FIT_CENTER ? new FitCenterMode() : new MatrixMode();
    }

    /** 1:1, scrolled by the two-finger gesture. */
    static class MatrixMode extends ScalingMode {
        MatrixMode() {
            super(R.id.scaleOneToOne, ImageView.ScaleType.MATRIX);
        }

        @Override
        int getLabelResId() {
            return R.string.oneToOneLabel;
        }

        @Override
        boolean isScrollable() {
            // Shown 1:1, the screen can exceed the view, so panning is allowed.
            return true;
        }
    }
}
