/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves: what the app
 * reports goes to android.util.Log instead of a crash server.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", String.valueOf(throwable.getMessage()), throwable);
    }
}
