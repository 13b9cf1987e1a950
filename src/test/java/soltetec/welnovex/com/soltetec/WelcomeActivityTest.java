package soltetec.welnovex.com.soltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.welnovex.soltetec.PINActivity;
import com.welnovex.soltetec.TestSupport;
import com.welnovex.soltetec.downloader.SolteTecAlarmReceiver;
import com.welnovex.soltetec.downloader.SolteTecDownloaderService;
import com.welnovex.soltetec.lockscreen.LockScreen;
import com.welnovex.soltetec.lockscreen.LockscreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(int id) {
        return app.getString(id);
    }

    private void clickGetStarted(WelcomeActivity activity) {
        activity.findViewById(R.id.ButtonGetStarted).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpensPINActivity(WelcomeActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PINActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void welcomeAsksForStorageAndAsksAgainAfterADenial() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonGetStarted).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ButtonStopSolteTec).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.need_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getLastRequestedPermission() != request);
    }

    @Test
    public void getStartedWithTheModelsOrTheExpansionFileOpensPINSetup() throws Exception {
        TestSupport.writeModels(app);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        clickGetStarted(activity);
        assertOpensPINActivity(activity);

        app.getExternalFilesDir(null).listFiles()[0].delete();
        TestSupport.writeExpansionZip(app);
        clickGetStarted(activity);
        assertOpensPINActivity(activity);
    }

    @Test
    public void getStartedWithoutModelsDownloadsAndTheRefusedLicenceEndsIt() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        clickGetStarted(activity);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SolteTecDownloaderService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the system starts the service, and binds the activity to it on its next start
        SolteTecDownloaderService service = Robolectric.buildService(SolteTecDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SolteTecDownloaderService.class), service.onBind(started));
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(text(R.string.download_unlicensed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.findViewById(R.id.ButtonGetStarted).isEnabled());
    }

    @Test
    public void downloadStatesOpenPINSetupOrShowTheirMessage() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertOpensPINActivity(activity);

        activity.onDownloadStateChanged(IDownloaderClient.STATE_IDLE);
        assertEquals(text(R.string.download_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void downloaderAlarmStartsTheDownloaderService() {
        new SolteTecAlarmReceiver().onReceive(app, new Intent());
        assertEquals(SolteTecDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopSwitchesTheLockOffAndItStaysOff() {
        LockScreen.getInstance().activate();
        Robolectric.buildService(LockscreenService.class).create().get().startRecurringAlarm();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonStopSolteTec).getVisibility());
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        activity.findViewById(R.id.ButtonStopSolteTec).performClick();
        assertFalse(LockScreen.getInstance().isActive());
        assertEquals(LockscreenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(text(R.string.soltetec_stopped), ShadowToast.getTextOfLatestToast());

        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.ButtonStopSolteTec).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewActive).getVisibility());
    }
}
