package util;

import app.util.StrictModeUtils;

public abstract class Initializer {

    /**
     * Lets the calling thread use the network and disk, as the relay close on the UI thread does.
     */
    public static void init() {
        StrictModeUtils.permitAllThreadPolicy();
    }
}
