package com.eldavex.mycham.data;

import android.util.Log;

/**
 * Logging through android.util.Log. Neither method throws: text passed without args is logged as
 * it is, '%' and all, and text that does not format with its args is logged unformatted.
 */
public class Lg {
    public static final String TAG = "mycham";

    public static void ifr(String format, Object... args) {
        // String.valueOf turns a null format into "null" instead of throwing.
        String msg = String.valueOf(format);
        try {
            if (args != null && args.length > 0) {
                // Only here is '%' special; ifr("100%") with no args logs "100%".
                msg = String.format(format, args);
            }
        } catch (Exception e) {
            // Keeps the unformatted text.
        }
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        Log.i(TAG, String.valueOf(msg), t);
    }
}
