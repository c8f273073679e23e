/*
 * Turns on platform debug checks when the application starts, but only while Constants.IS_LOGGABLE
 * is true. onCreate tests the running API level and calls each helper only on versions that
 * provide its calls.
 */
package com.privanor.sendsilentmail;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.os.Build;
import android.os.StrictMode;

public final class PluginApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Constants.IS_LOGGABLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                enableApiLevel9Debugging();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                enableApiLevel11Debugging();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void enableApiLevel9Debugging() {
        // Applies StrictMode's default policies, which log violations such as disk or network
        // access on the main thread.
        StrictMode.enableDefaults();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void enableApiLevel11Debugging() {
        LoaderManager.enableDebugLogging(true);
        FragmentManager.enableDebugLogging(true);
    }
}
