/*
 * Drives PIN setup, face registration and the lock screen under Robolectric, with the service
 * started through TestSupport.startLockService and frames fed by TestSupport.showFace to the
 * camera the activity opened. Results that arrive later are waited for with await on a condition,
 * such as the activity finishing or a broadcast having been sent. The tests share the Robolectric
 * application, so lockScreenShow and the saved preferences are checked through it.
 */
package com.welnovex.soltetec;

import static com.welnovex.soltetec.TestSupport.BLUE;
import static com.welnovex.soltetec.TestSupport.RED;
import static com.welnovex.soltetec.TestSupport.await;
import static com.welnovex.soltetec.TestSupport.broadcastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.welnovex.soltetec.lockscreen.LockApplication;
import com.welnovex.soltetec.lockscreen.LockScreen;
import com.welnovex.soltetec.lockscreen.LockscreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterFaceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks each key view by id, then idles the main looper so posted work, such as a message or
     * a finish, runs before the asserts.
     */
    private static void typePIN(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<RegisterFaceActivity> lockScreen() {
        // setup() takes the lock screen through create, start and resume.
        return Robolectric.buildActivity(RegisterFaceActivity.class,
                new Intent(app, RegisterFaceActivity.class).putExtra("registerMode", false)).setup();
    }

    @Test
    public void pinSetupSavesThePINAndOpensFaceRegistration() {
        PINActivity activity = Robolectric.setupActivity(PINActivity.class);
        // Pressing OK with no digits shows the length error.
        typePIN(activity, R.id.ButtonOK);
        assertEquals(app.getString(R.string.pin_length_error), ShadowToast.getTextOfLatestToast());

        // Keys 1, 2, 3, clear and 4 save 124, so clear removes only the last digit.
        typePIN(activity, R.id.Button1, R.id.Button2, R.id.Button3, R.id.ButtonClear, R.id.Button4, R.id.ButtonOK);
        assertEquals("124", app.getSharedPreferences(PINActivity.PIN_PREFS, 0).getString(PINActivity.PIN_VALUE, null));

        // Confirming the dialog moves on to face registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("registerMode", false));
    }

    @Test
    public void registerModeRegistersTheFaceInTheFrameAndSwitchesTheLockOn() throws Exception {
        TestSupport.writeModels(app);
        RegisterFaceActivity activity = Robolectric.buildActivity(RegisterFaceActivity.class,
                new Intent(app, RegisterFaceActivity.class).putExtra("registerMode", true)).setup().get();
        // In register mode, onCreate started the service.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(LockscreenService.class.getName(), serviceIntent.getComponent().getClassName());
        TestSupport.startLockService(app);

        // A red face on the front camera goes through detection and registration, and registration
        // finishes the activity.
        TestSupport.showFace(TestSupport.openFrontCamera(activity), RED);
        await(activity::isFinishing);
        // Saved embeddings and the active lock together show that registration took effect.
        assertTrue(app.getSharedPreferences(TensorFlowFaceVerification.FACE_EMBEDDING_PREFERENCE, 0)
                .getInt(TensorFlowFaceVerification.NUM_EMBEDDINGS, 0) > 0);
        assertTrue(LockScreen.getInstance().isActive());
    }

    @Test
    public void theRegisteredFaceUnlocksAndAnotherDoesNot() throws Exception {
        TestSupport.writeModels(app);
        TestSupport.startLockService(app);
        // Registers RED directly by broadcast, without any activity.
        app.sendBroadcast(new Intent(LockscreenService.INTENT_REGISTER_FACE)
                .putExtra(LockscreenService.EXTRA_FACE_BITMAP, TestSupport.face(RED)));
        await(() -> broadcastSent(app, LockscreenService.INTENT_FACE_REGISTERED_SUCCESS));
        // another app can neither register its face nor say that a face verified
        Context anotherApp = TestSupport.anotherApp(app);
        // The later failure to verify BLUE shows that this registration had no effect.
        anotherApp.sendBroadcast(new Intent(LockscreenService.INTENT_REGISTER_FACE)
                .putExtra(LockscreenService.EXTRA_FACE_BITMAP, TestSupport.face(BLUE)));

        RegisterFaceActivity activity = lockScreen().get();
        assertTrue(((LockApplication) app).lockScreenShow);
        // The receiver's permission keeps this broadcast from reaching the activity, so the
        // activity stays open.
        anotherApp.sendBroadcast(new Intent(LockscreenService.INTENT_FACE_VERIFIED_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Camera camera = TestSupport.openFrontCamera(activity);
        TestSupport.showFace(camera, BLUE);
        // Waits for the service's failure answer; the receiver ignores it, so the screen stays
        // locked.
        await(() -> broadcastSent(app, LockscreenService.INTENT_FACE_VERIFIED_FAILED));
        assertFalse(activity.isFinishing());

        // The same camera now shows the registered face, which unlocks the screen and clears the
        // flag.
        TestSupport.showFace(camera, RED);
        await(activity::isFinishing);
        assertFalse(((LockApplication) app).lockScreenShow);
    }

    @Test
    public void theSavedPINUnlocksAndAWrongOneIsShown() {
        // The saved PIN is 12 for the entries below.
        app.getSharedPreferences(PINActivity.PIN_PREFS, 0).edit().putString(PINActivity.PIN_VALUE, "12").commit();
        ActivityController<RegisterFaceActivity> controller = lockScreen();
        RegisterFaceActivity activity = controller.get();
        // left while locked, it asks the service to bring it back
        controller.pause().stop();
        assertTrue(broadcastSent(app, LockscreenService.INTENT_DISPLAY_FACE_ACTIVITY));
        // Back to resumed, so the PIN pad takes input again.
        controller.start().resume();

        // 13 differs from 12, so the wrong-PIN text shows and the screen stays.
        typePIN(activity, R.id.Button1, R.id.Button3, R.id.ButtonOK);
        assertEquals(app.getString(R.string.wrong_pin), ((TextView) activity.findViewById(R.id.textViewPIN)).getText().toString());
        assertFalse(activity.isFinishing());

        // Runs main-looper work delayed by up to two seconds before the next entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        typePIN(activity, R.id.Button1, R.id.Button2, R.id.ButtonOK);
        // The matching PIN finishes the activity and clears lockScreenShow.
        assertTrue(activity.isFinishing());
        assertFalse(((LockApplication) app).lockScreenShow);

        // a message still shown when the screen goes away
        typePIN(activity, R.id.Button3, R.id.ButtonOK);
        // A message is still pending; destroying the screen and then running its delayed work must
        // not throw.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
