/*
 * Replaces the calling thread's StrictMode policy with one that permits everything, including disk
 * and network access on that thread.
 */
package app.util;

import android.os.StrictMode;

public abstract class StrictModeUtils {

    public static void permitAllThreadPolicy() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

}
