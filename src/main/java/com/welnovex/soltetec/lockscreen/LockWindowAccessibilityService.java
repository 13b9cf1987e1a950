package com.welnovex.soltetec.lockscreen;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class LockWindowAccessibilityService extends AccessibilityService {

    private String TAG = "LockWindowAccessibilityService";

    @Override
    protected boolean onKeyEvent(KeyEvent event) {

        Log.d(TAG, "onAccessibilityEvent KeyEventCode=" + event.getKeyCode());

        // Each key event hands this service to LockScreen before the check below.
        LockScreen.getInstance().init(this);

        LockApplication lockApp = (LockApplication)getApplication();

        // While the lock screen is shown, consume the home, center and recent-apps keys
        if (lockApp.lockScreenShow && (event.getKeyCode() == KeyEvent.KEYCODE_HOME
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH)) {
            return true;
        }

        return super.onKeyEvent(event);
    }

    /**
     * Logs swipe-down gestures and passes every gesture on to the default handling.
     * @param gestureId the ID of the gesture
     * @return the result of the default handling
     */
    @Override
    protected boolean onGesture(int gestureId) {
        // Swipe-down is only logged here and is never consumed.
        if(gestureId==GESTURE_SWIPE_DOWN){
            Log.d(TAG, "Gesture Home Pressed");
        }
        return super.onGesture(gestureId);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

        Log.d(TAG, "onAccessibilityEvent");

    }

    @Override
    public void onInterrupt() {

        Log.d(TAG, "onInterrupt");

    }

    @Override
    public void onServiceConnected() {
        Log.d(TAG, "onServiceConnected");
    }
}
