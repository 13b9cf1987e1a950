package com.welnovex.soltetec.lockscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

/**
 * Switches the face lock on and off. The state is kept in preferences, so it outlives the app's
 * process.
 */
public class LockScreen {

    private static final String LOCK_PREFS = "LockScreen.Prefs";
    private static final String LOCK_ACTIVE = "LockScreen.Active";

    private static LockScreen instance = null;

    private Context context = null;
    private boolean disableHomeButton = false;

    /**
     * Synchronized so two threads cannot each make an instance. init must run before any other
     * method, or context is null.
     */
    public static synchronized LockScreen getInstance() {
        if (instance == null) {
            instance = new LockScreen();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * @param disableHomeButton when the lock is switched on, have the user enable
     *                          LockWindowAccessibilityService, which keeps the home key from
     *                          leaving the lock screen
     */
    public void init(Context context, boolean disableHomeButton) {
        init(context);
        this.disableHomeButton = disableHomeButton;
    }

    public boolean isActive() {
        return getPreferences().getBoolean(LOCK_ACTIVE, false);
    }

    /**
     * Switches the lock on: records it and starts LockscreenService.
     */
    public void activate() {
        // commit writes before returning, so the service started next reads the new state.
        getPreferences().edit().putBoolean(LOCK_ACTIVE, true).commit();
        context.startService(new Intent(context, LockscreenService.class));
        // Accessibility settings open only when home key blocking was asked for and the service is
        // not yet enabled.
        if (disableHomeButton && !isAccessibilityServiceEnabled()) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    /**
     * Switches the lock off: stops LockscreenService and its watchdog alarm, so it stays off.
     */
    public void deactivate() {
        getPreferences().edit().putBoolean(LOCK_ACTIVE, false).commit();
        context.stopService(new Intent(context, LockscreenService.class));
        // FLAG_NO_CREATE returns null when no such alarm was set, and then nothing is cancelled.
        PendingIntent alarm = PendingIntent.getBroadcast(context, LockscreenService.ALARM_REQUEST_CODE,
                new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            // Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup return
            // null.
            alarm.cancel();
        }
    }

    /**
     * Opens the system's screen where the user lets this app draw over other apps.
     */
    public void requestOverlayPermission() {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }

    private boolean isAccessibilityServiceEnabled() {
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName service = new ComponentName(context, LockWindowAccessibilityService.class);
        if (enabledServices != null) {
            // The setting lists flattened component names separated by colons. Comparing
            // ComponentNames also matches the short .Class form.
            for (String enabledService : enabledServices.split(":")) {
                if (service.equals(ComponentName.unflattenFromString(enabledService))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startActivity(Intent intent) {
        // Starting an activity from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(LOCK_PREFS, Context.MODE_PRIVATE);
    }
}
