/*
 * Acts as the app's entry screen: it prepares the lock screen, asks for external storage access on
 * newer Android versions, and routes the start button either to the PIN screen or to an
 * expansion-file download. The button opens PINActivity when both model files exist or the
 * expansion file is already on disk; otherwise startGoogleDownloader asks the Play downloader
 * library to start its service and, if a download is needed, shows a progress dialog and connects
 * a client stub. That stub is shared state: onStart and onResume connect it, onStop disconnects
 * it, and the service reports back through onServiceConnected, onDownloadProgress and
 * onDownloadStateChanged. Completion opens the PIN screen, while error and pause states close the
 * dialog, disable the start button and show an alert. onResume also switches the layout between an
 * active and an inactive look according to whether the lock screen reports itself active.
 */
package soltetec.welnovex.com.soltetec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.welnovex.soltetec.PINActivity;
import com.welnovex.soltetec.TensorFlowFaceDetector;
import com.welnovex.soltetec.TensorFlowFaceVerification;
import com.welnovex.soltetec.downloader.SolteTecDownloaderService;
import com.welnovex.soltetec.lockscreen.LockScreen;
import com.welnovex.soltetec.lockscreen.LockscreenService;

import java.io.File;
import java.io.IOException;

public class WelcomeActivity extends Activity implements IDownloaderClient {

    private static final String TAG =  "WelcomeActivity";
    /**
     * Null until a download actually starts; onStart, onResume and onStop use that null to decide
     * whether to connect or disconnect.
     */
    private IStub mDownloaderClientStub;
    /**
     * Created only when a download is required and set back to null by displayDownloadError, so
     * every use checks for null first.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Proxy to the downloader service, assigned once the stub's connection reports in through
     * onServiceConnected.
     */
    private IDownloaderService mRemoteService;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * askForPermissions.
     */
    final int MY_PERMISSIONS_REQUEST = 12367;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // The lock screen singleton is initialised here, before onResume reads isActive to choose
        // the layout.
        LockScreen.getInstance().init(this, true);

        Button getStartedButton = (Button)findViewById(R.id.ButtonGetStarted);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either condition is enough to go on: both model files exist, or the expansion
                // file exists. The download starts only when neither holds.
                if((TensorFlowFaceVerification.doesPBFileExist(WelcomeActivity.this) &&
                    TensorFlowFaceDetector.doesPBFileExist(WelcomeActivity.this)) ||
                    WelcomeActivity.this.doesOBBFileExist()) {
                    Intent intent = new Intent(WelcomeActivity.this, PINActivity.class);
                    WelcomeActivity.this.startActivity(intent);
                } else {
                    WelcomeActivity.this.startGoogleDownloader();
                }
            }
        });

        askForPermissions();
    }


    private void askForPermissions() {
        Log.d(TAG, "askForPermissions");
        // Runtime permission requests exist only from Android 6.0 (API 23); on earlier versions
        // nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "checkPermissions");
            // Both permissions are requested together whenever either one is missing.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "requestPermissions");
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                Log.d(TAG, "onRequestPermissionsResult");
                boolean allPermissionsGranted = true;
                boolean canAskAgain = false;
                // Only denied entries change the flags, and canAskAgain becomes true if any denied
                // permission may still show a rationale. Example: read granted, write denied with
                // rationale allowed gives allPermissionsGranted false and canAskAgain true, so
                // askForPermissions runs again. An empty result array leaves both flags at their
                // start values and takes the granted branch.
                for (int i=0; i<grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        canAskAgain |= shouldShowRequestPermissionRationale(permissions[i]);
                    }
                }
                if (!allPermissionsGranted){
                    Log.d(TAG, "Not allPermissionsGranted");
                    Toast.makeText(this, R.string.need_permissions, Toast.LENGTH_LONG).show();
                    // A denial shows the toast and asks again, so the request repeats for as
                    // long as the user keeps denying, unless the user chose not to be asked again.
                    if (canAskAgain)
                        askForPermissions();
                }
                else {
                    Log.d(TAG, "allPermissionsGranted");
                }
                return;
            }

        }
    }

    private boolean doesOBBFileExist() {
        // Directory in which the downloader library stores this app's expansion files.
        String obbPath = Helpers.getSaveFilePath(this);

        // The expansion file is published with version code 14
        String obbFileName = Helpers.getExpansionAPKFileName(this, true, LockscreenService.OBB_FILE_VERSION);

        // The name comes from the library's naming for a main expansion file (the true argument)
        // at LockscreenService.OBB_FILE_VERSION, not at the installed version code.
        File obbFile = new File(obbPath, obbFileName);

        // The canonical path only feeds the log message; failing to resolve it is ignored and does
        // not change the result.
        try {
            Log.d(TAG, "Check if OBB File exists: " + obbFile.getCanonicalPath());
        } catch (IOException e){
            //Don't care
        }
        if (obbFile.exists())
            Log.d(TAG, "OBB File exists");
        else
            Log.d(TAG, "OBB File NOT exists.");

        return obbFile.exists();

    }


    /**
     * Returns the installed package's versionCode, or 0 when the package lookup fails.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void startGoogleDownloader(){
        Log.d(TAG, "startGoogleDownloader");
        try {

            // Build an Intent to start this activity from the Notification
            Intent launchIntent = this.getIntent();
            // The notification reopens this same activity: NEW_TASK allows starting it from
            // outside an activity, and CLEAR_TOP brings back an existing instance instead of
            // stacking another. It copies the action and categories of the intent that launched
            // this activity.
            Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifierIntent.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    notifierIntent.addCategory(category);
                }
            }

            // Build PendingIntent used to open this activity from
            // Notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The library returns NO_DOWNLOAD_REQUIRED when the expansion files are already in
            // place; any other result means it has started SolteTecDownloaderService with the
            // pending intent for its notification.
            Log.d(TAG, "startDownloadServiceIfRequired");
            // Request to start the download
            int startResult =  DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    this,
                    pendingIntent,
                    SolteTecDownloaderService.class);

            // If download has started, initialize this activity to show
            // download progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.d(TAG, "Download Required. Display Progress Dialog");

                // Set up the display of the download progress

                mDownloaderClientStub =
                        DownloaderClientMarshaller.CreateStub(
                                this,
                                SolteTecDownloaderService.class);

                // The dialog cannot be cancelled, so only the completed state or
                // displayDownloadError closes it.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(getResources().getString(R.string.downloading_assets));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // The activity may already be resumed, so the stub connects here as well as in
                // onStart and onResume on later lifecycle passes.
                mDownloaderClientStub.connect(this);
                // Returning here skips the no-download branch; further progress arrives only
                // through the callbacks below.
                return;

            } else if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED){
                // In this case nothing else happens and the user stays on this screen.
                Log.d(TAG, "No Download Required");
                // If no download is required, continuing with the app
                // To Continue, don't do anything

            }

        } catch (PackageManager.NameNotFoundException e) {
            // Failures are only printed; no dialog is shown and the screen stays as it was.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // The stub is reconnected on each start once a download has begun, so callbacks resume
        // after the activity returns to the foreground.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        // The layout follows the lock screen state: when active it shows the stop button and
        // active text and relabels the start button for registering again; otherwise it hides the
        // stop button and active text.
        if (LockScreen.getInstance().isActive()){
            Button stopSolteTec = (Button)findViewById(R.id.ButtonStopSolteTec);
            stopSolteTec.setVisibility(View.VISIBLE);
            stopSolteTec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deactivating does not refresh the layout here; the views change only on a
                    // later onResume.
                    LockScreen.getInstance().deactivate();
                    Toast.makeText(WelcomeActivity.this, R.string.soltetec_stopped, Toast.LENGTH_LONG).show();

                }
            });
            TextView textViewWelcome = (TextView)findViewById(R.id.textViewWelcome);
            if (textViewWelcome != null)
                textViewWelcome.setVisibility(View.GONE);
            TextView textViewRegister = (TextView)findViewById(R.id.textViewRegister);
            if (textViewRegister != null)
                textViewRegister.setText(R.string.already_registered);
            TextView textViewActive = (TextView)findViewById(R.id.textViewActive);
            if (textViewActive != null)
                textViewActive.setVisibility(View.VISIBLE);
            Button buttonGetStarted = (Button)findViewById(R.id.ButtonGetStarted);
            if (buttonGetStarted != null)
                buttonGetStarted.setText(R.string.re_register);
        } else {
            Button stopSolteTec = (Button)findViewById(R.id.ButtonStopSolteTec);
            if (stopSolteTec != null)
                stopSolteTec.setVisibility(View.GONE);
            TextView textViewActive = (TextView)findViewById(R.id.textViewActive);
            if (textViewActive != null)
                textViewActive.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting on stop matches the connects in onStart and onResume, so updates stop
        // while the activity is not visible.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // After building the proxy, this client's messenger is registered with the service so that
        // progress and state changes are sent to this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Multiplying before dividing keeps integer precision. Example: 30,000,000 of 120,000,000
        // bytes gives 3,000,000,000 / 120,000,000 = 25; dividing first would give 0 until the
        // download completes.
        long percents = progress.mOverallProgress * 100 / progress.mOverallTotal;
        // The dialog is null once an error state has closed it.
        if (mProgressDialog != null)
            mProgressDialog.setProgress((int) percents);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "onDownloadStateChanged newState: "+newState);
        switch (newState) {
            // The early states, active downloading and a URL-fetch failure leave the dialog open.
            // Every other state except completion ends in an error dialog.
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_DOWNLOADING:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                displayDownloadError(getResources().getString(R.string.download_cancelled));
                break;

            case IDownloaderClient.STATE_FAILED:
                displayDownloadError(getResources().getString(R.string.download_failed));
                break;

            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                displayDownloadError(getResources().getString(R.string.download_unlicensed));
                break;

            // Paused states are handled like failures here: the progress dialog closes, the start
            // button is disabled and an alert explains the cause.
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                displayDownloadError(getResources().getString(R.string.download_wifi_required));
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                displayDownloadError(getResources().getString(R.string.download_wifi_not_connected));
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                displayDownloadError(getResources().getString(R.string.download_sd_unavailable));
                break;

            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                displayDownloadError(getResources().getString(R.string.download_sd_full));
                break;


            case IDownloaderClient.STATE_COMPLETED:
                // On completion the PIN screen opens directly, just as the start button does when
                // the files are already present.
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                Intent intent = new Intent(this, PINActivity.class);
                startActivity(intent);
                break;

            // Any state not listed above falls back to the generic failure message.
            default:
                displayDownloadError(getResources().getString(R.string.download_failed));
                break;

        }

    }

    /**
     * Clearing the dialog reference makes later progress callbacks skip it. The neutral button has
     * no listener, so it only closes the alert, and the start button remains disabled afterwards.
     */
    private void displayDownloadError(String message){
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        Button getStartedButton =  (Button)findViewById(R.id.ButtonGetStarted);
        if (getStartedButton != null)
            getStartedButton.setEnabled(false);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.download_error_title));
        alert.setMessage(message);
        alert.setNeutralButton(getResources().getString(R.string.download_close),null);
        alert.show();
    }
}
