/*
 * Runs once when the process starts, before any activity or service is created, and passes the
 * Application to ConnectionChecker.init.
 */
package com.veltafen.hosni;

import android.app.Application;

/**
 * Starts with the app's process, so the connection checker has a context for the screen and for
 * a service started alone.
 */
public class HosniApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionChecker.init(this);
    }
}
