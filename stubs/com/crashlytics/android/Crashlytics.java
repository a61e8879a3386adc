/*
 * Plain stand-in for the Crashlytics crash-report service, which is not rebuilt here: starting it
 * does nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}
