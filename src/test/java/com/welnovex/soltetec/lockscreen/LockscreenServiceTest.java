/*
 * Robolectric tests that drive LockscreenService and its receivers through broadcasts, main-looper
 * idling and shadow queries, then check the activities, dialogs, notifications and services that
 * result. Most tests first write the face models, either as loose files or inside the expansion
 * zip, and then call TestSupport.startLockService. That call returns only after a detection
 * broadcast has come back. Started activities and services are read from the application's shadow
 * queues, and each read removes one entry, so the order of the checks within a test matters.
 */
package com.welnovex.soltetec.lockscreen;

import static com.welnovex.soltetec.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.welnovex.soltetec.R;
import com.welnovex.soltetec.RegisterFaceActivity;
import com.welnovex.soltetec.TensorFlowFaceVerification;
import com.welnovex.soltetec.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockscreenServiceTest {
    /**
     * The Robolectric application: broadcasts sent to it reach the service's receivers, and its
     * shadow records everything that is started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Marks a face as registered by setting only the embedding count to 1, with no embedding
     * values stored. commit() writes at once, so the next broadcast already sees the count.
     */
    private void registerAFace() {
        app.getSharedPreferences(TensorFlowFaceVerification.FACE_EMBEDDING_PREFERENCE, 0).edit()
                .putInt(TensorFlowFaceVerification.NUM_EMBEDDINGS, 1).commit();
    }

    /**
     * Makes the keyguard report restricted input mode, then sends SCREEN_ON. It idles the main
     * looper so the receiver has run before the caller looks at what was started.
     */
    private void screenOnOverTheKeyguard() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Removes and returns the oldest queued activity intent, or null when none is queued, so two
     * calls never return the same intent.
     */
    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startUnpacksTheExpansionFileAndAnswersFaceDetection() throws Exception {
        // Only the expansion zip is written, so the two model files checked below can come only
        // from unpacking it.
        TestSupport.writeExpansionZip(app);
        LockscreenService service = TestSupport.startLockService(app);

        assertTrue(new File(app.getExternalFilesDir(null), "face_detect.pb").exists());
        assertTrue(new File(app.getExternalFilesDir(null), "face_verify.pb").exists());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // a second start keeps the one face thread, which ends with the service
        HandlerThread thread = ReflectionHelpers.getField(service, "handlerThread");
        // A second start with a null intent and start id 2; the field must still hold the same
        // thread object afterwards.
        service.onStartCommand(null, 0, 2);
        assertSame(thread, ReflectionHelpers.getField(service, "handlerThread"));
        service.onDestroy();
        // Waits up to five seconds for the thread to end after onDestroy; a thread still alive
        // then fails the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aCorruptExpansionFileIsReportedInADialog() throws Exception {
        // Non-zip bytes are written where the expansion file is looked for, and no loose models
        // exist, so startup has to read this file and fail.
        try (FileOutputStream out = new FileOutputStream(TestSupport.expansionFile(app))) {
            out.write("not a zip".getBytes());
        }
        Robolectric.buildService(LockscreenService.class).create().startCommand(0, 1);
        // peek leaves the intent queued, so the next line can still take it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent dialog = nextStartedActivity();
        assertEquals(ActivityAsDialog.class.getName(), dialog.getComponent().getClassName());
        // Only a non-empty message is required; its wording is not checked.
        assertTrue(dialog.getStringExtra("ActivityAsDialogMessage").length() > 0);
    }

    @Test
    public void screenOnOverTheKeyguardShowsTheLockScreenOnlyWithARegisteredFace() throws Exception {
        TestSupport.writeModels(app);
        TestSupport.startLockService(app);
        screenOnOverTheKeyguard();
        // Models are present but no face is registered yet, so this screen-on must start nothing.
        assertNull(nextStartedActivity());

        registerAFace();
        screenOnOverTheKeyguard();
        Intent lockScreen = nextStartedActivity();
        assertEquals(RegisterFaceActivity.class.getName(), lockScreen.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the extra must be present and set to false.
        assertFalse(lockScreen.getBooleanExtra("registerMode", true));
    }

    @Test
    public void redisplayShowsTheQuickLockForFiveSecondsAndTheLockScreen() throws Exception {
        TestSupport.writeModels(app);
        registerAFace();
        TestSupport.startLockService(app);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);

        app.sendBroadcast(new Intent(LockscreenService.INTENT_DISPLAY_FACE_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog quickLock = ShadowDialog.getLatestDialog();
        assertTrue(quickLock.isShowing());
        assertEquals(RegisterFaceActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // At 4 seconds the quick lock still shows. Another 2 seconds takes the clock to 6, past
        // the five-second limit, and await then idles until it is dismissed, failing after two
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(quickLock.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> !quickLock.isShowing());
    }

    @Test
    public void withoutOverlayPermissionItsDialogOpensTheOverlaySettings() {
        // The service is created but never started. checkOverlayPermission returns false here and
        // also shows the alert dialog read below.
        LockscreenService service = Robolectric.buildService(LockscreenService.class).create().get();
        assertFalse(service.checkOverlayPermission());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.overlay_permission_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void bootStartsTheServiceAndTheAlarmOnlyWhenItIsNotRunning() {
        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.reboot), ShadowToast.getTextOfLatestToast());

        new AlarmReceiver().onReceive(app, new Intent());
        // With no running services reported, the alarm also starts the service. This read empties
        // the queue again.
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, LockscreenService.class);
        // Now ActivityManager reports LockscreenService as running, so the next alarm must start
        // nothing.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void homeCenterAndRecentKeysAreConsumedOnlyWhileTheLockScreenShows() {
        LockWindowAccessibilityService service = Robolectric.setupService(LockWindowAccessibilityService.class);
        int[] guarded = {KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_APP_SWITCH};

        ((LockApplication) app).lockScreenShow = true;
        for (int key : guarded) {
            // While lockScreenShow is set, home, D-pad centre and app switch return true, meaning
            // the event is consumed, but volume up passes. Once the flag is cleared, home passes
            // too.
            assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        ((LockApplication) app).lockScreenShow = false;
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
    }
}
