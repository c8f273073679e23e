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
            if (Build.VERSION.SDK_INT >= 9) {
                enableApiLevel9Debugging();
            }
            if (Build.VERSION.SDK_INT >= 11) {
                enableApiLevel11Debugging();
            }
        }
    }

    @TargetApi(9)
    private static void enableApiLevel9Debugging() {
        StrictMode.enableDefaults();
    }

    @TargetApi(11)
    private static void enableApiLevel11Debugging() {
        LoaderManager.enableDebugLogging(true);
        FragmentManager.enableDebugLogging(true);
    }
}
