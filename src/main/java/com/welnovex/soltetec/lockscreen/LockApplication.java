package com.welnovex.soltetec.lockscreen;

import android.app.Application;

/**
 * The application: tells the accessibility service whether the lock screen shows.
 */
public class LockApplication extends Application {

    // true while the lock screen shows
    public boolean lockScreenShow = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service of the app is created, so LockScreen already has its
        // context when they call it.
        LockScreen.getInstance().init(this);
    }
}
