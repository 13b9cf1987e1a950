/*
 * Robolectric tests of WelcomeActivity covering five areas. They check the storage permission
 * request made on creation, and that Get Started leads to PIN setup when models or the expansion
 * zip exist and to a download otherwise. They also cover the download states and licence error,
 * the downloader alarm, and the Stop button switching the lock off. Each test builds the activity
 * with Robolectric and inspects the resulting intents, dialogs, toasts and alarms through shadows.
 * Intents leave their queue as they are read.
 */
package soltetec.welnovex.com.soltetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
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

    /**
     * Idles the main looper after the click so that any work the click posts has run before the
     * caller checks.
     */
    private void clickGetStarted(WelcomeActivity activity) {
        activity.findViewById(R.id.ButtonGetStarted).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next activity intent started by the activity; if nothing was started, the null
     * fails the test with a NullPointerException.
     */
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
        // The request made on creation carries WRITE_EXTERNAL_STORAGE at index 1, and the results
        // below deny that index.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);

        // Index 0 is granted and index 1, the storage permission, is denied.
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // While a rationale is wanted, a denial makes the activity show the need_permissions toast
        // and ask again, which records a new request object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[1], true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(text(R.string.need_permissions), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != request);

        // denied with "don't ask again": the system answers at once, so it is not asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[1], false);
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied);
        // No new request was made, so the last recorded request is still the object from the
        // previous round.
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void getStartedWithTheModelsOrTheExpansionFileOpensPINSetup() throws Exception {
        // Loose model files in the external files folder are enough for Get Started to open PIN
        // setup.
        TestSupport.writeModels(app);
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        clickGetStarted(activity);
        assertOpensPINActivity(activity);

        // Deletes whichever model file listFiles returns first, so the second click runs with one
        // loose model missing and the expansion zip present.
        app.getExternalFilesDir(null).listFiles()[0].delete();
        TestSupport.writeExpansionZip(app);
        clickGetStarted(activity);
        assertOpensPINActivity(activity);
    }

    @Test
    public void getStartedWithoutModelsDownloadsAndTheRefusedLicenceEndsIt() {
        // Neither models nor the expansion file exist in this test, so Get Started takes the
        // download path.
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        // the system's download service, to which the resumed activity binds at once
        SolteTecDownloaderService service = Robolectric.buildService(SolteTecDownloaderService.class).create().get();
        // Hands this service's binder to any bindService for that component, so the activity's
        // client stub connects and gets a Messenger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SolteTecDownloaderService.class), service.onBind(null));
        clickGetStarted(activity);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SolteTecDownloaderService.class.getName(), started.getComponent().getClassName());
        // the service's idle state keeps the progress dialog
        Dialog progress = ShadowDialog.getLatestDialog();
        // Before the service has run, the activity shows a ProgressDialog.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Runs the service's start command, then idles so that its message is handled on the main
        // looper. This must end in the unlicensed alert, with Get Started disabled.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(text(R.string.download_unlicensed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.findViewById(R.id.ButtonGetStarted).isEnabled());

        // progress that comes after the error has closed the dialog is dropped
        DownloadProgressInfo late = new DownloadProgressInfo();
        // A report with a total of 100 bytes, arriving after the error; the test asserts only that
        // handling it throws nothing.
        late.mOverallTotal = 100;
        activity.onDownloadProgress(late);
    }

    @Test
    public void downloadStatesOpenPINSetupOrShowTheirMessage() {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        // States are fed straight to the activity with no service. Completed opens PIN setup, and
        // a cancelled failure shows download_cancelled in an alert.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertOpensPINActivity(activity);

        activity.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_CANCELED);
        assertEquals(text(R.string.download_cancelled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void downloaderAlarmStartsTheDownloaderService() {
        // No expansion file exists in this test, so the receiver's check finds it missing and
        // starts the downloader service.
        new SolteTecAlarmReceiver().onReceive(app, new Intent());
        assertEquals(SolteTecDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopSwitchesTheLockOffAndItStaysOff() {
        // Activates the LockScreen singleton and schedules the recurring alarm before the activity
        // exists, so the activity opens showing Stop with an alarm pending.
        LockScreen.getInstance().activate();
        Robolectric.buildService(LockscreenService.class).create().get().startRecurringAlarm();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonStopSolteTec).getVisibility());
        // peek leaves the alarm queued, so the get after the click can show that the stop removed
        // it.
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        activity.findViewById(R.id.ButtonStopSolteTec).performClick();
        // A single click must deactivate the singleton, stop LockscreenService, cancel the alarm
        // and show the soltetec_stopped toast.
        assertFalse(LockScreen.getInstance().isActive());
        assertEquals(LockscreenService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(text(R.string.soltetec_stopped), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the same activity checks that its views follow the stopped state on
        // resume: both Stop and the active text stay hidden.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.ButtonStopSolteTec).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewActive).getVisibility());
    }
}
