/*
 * Runs a long-lived foreground service that loads two face models in the background, then answers
 * face register, verify and detect requests. Requests arrive as permission-guarded broadcasts, run
 * one at a time on a single handler thread, and get their results back as broadcasts. On screen-on
 * while the keyguard is locked, it launches the face unlock activity. A repeating alarm and a
 * sticky start keep it running. Model files come from the main expansion file when they are
 * missing from storage. Requests that arrive before the handler exists are dropped, and requests
 * that arrive before the models load get no reply.
 */
package com.welnovex.soltetec.lockscreen;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Helpers;
import com.welnovex.soltetec.ApkExpansion.ZipHelper;
import com.welnovex.soltetec.Classifier;
import com.welnovex.soltetec.R;
import com.welnovex.soltetec.RegisterFaceActivity;
import com.welnovex.soltetec.TensorFlowFaceDetector;
import com.welnovex.soltetec.TensorFlowFaceVerification;
import com.welnovex.soltetec.exception.ExceptionHandler;

import soltetec.welnovex.com.soltetec.WelcomeActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class LockscreenService extends Service {

    private final String TAG = "SolteTecScreenService";
    private NotificationManager mNM;
    /**
     * Holds the start id of the most recent onStartCommand.
     */
    private int mServiceStartId = 0;
    /**
     * Set in onCreate and used as the context for the activity intents this service starts.
     */
    private Context mContext = null;

    // TensorFlow Objects
    private TensorFlowFaceVerification verifier = null;
    /**
     * Stays null if loading fails, and every branch that reads it skips its work while it is null.
     */
    private Classifier detector = null;
    private static final String FACE_RECO_MODEL_FILE = "file:///android_asset/face_verify.pb";
    private static final int FACE_RECO_INPUT_SIZE = 160;
    /**
     * Posts to handlerThread's looper, so model loading, face work and the lock dialog timer all
     * run in order on that one thread.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * Used both to build the expected expansion file name and to open the expansion zip, so both
     * refer to the same file.
     */
    public static final int OBB_FILE_VERSION = 14;
    // request code of the watchdog alarm's PendingIntent, which LockScreen.deactivate cancels
    public static final int ALARM_REQUEST_CODE = 1925673;

    /**
     * The first three actions are requests this service receives; the five after them are the
     * replies it broadcasts.
     */
    public static final String INTENT_REGISTER_FACE = "com.example.soltetec.RegisterFace";
    public static final String INTENT_VERIFY_FACE = "com.example.soltetec.VerifyFace";
    public static final String INTENT_DETECT_FACE = "com.example.soltetec.DetectFace";
    public static final String INTENT_FACE_REGISTERED_SUCCESS = "com.example.soltetec.FaceRegisterSuccess";
    public static final String INTENT_FACE_VERIFIED_SUCCESS = "com.example.soltetec.FaceVerifySuccess";
    public static final String INTENT_FACE_VERIFIED_FAILED = "com.example.soltetec.FaceVerifyFailed";
    public static final String INTENT_FACE_DETECTED = "com.example.soltetec.FaceDetected";
    public static final String INTENT_NO_FACE_DETECTED = "com.example.soltetec.NoFaceDetected";

    /**
     * Unlike its neighbours this field is not final, yet the receiver filter and the match in
     * onReceive both read it.
     */
    public static String INTENT_DISPLAY_FACE_ACTIVITY = "com.example.soltetec.DISPLAYFACEUI";


    public static final String EXTRA_FACE_BITMAP = "com.example.soltetec.FaceBitmap";
    public static final String EXTRA_RECOGNITION = "com.example.soltetec.recognition";
    // signature permission that a sender of the face broadcasts must hold
    public static final String PERMISSION_FACE = "com.welnovex.soltetec.permission.FACE";

    /**
     * Kept between calls so displayQuickLockScreen reuses one dialog until
     * dismissLockAlertRunnable clears it.
     */
    AlertDialog lockAlertDialog = null;

    /**
     * Check if the screen is on or off
     * @return true/false
     */
    public boolean isScreenOn() {
        boolean screenOn = false;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Uses isInteractive on API 20 and later, and the older isScreenOn call below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        }else{
            screenOn = powerManager.isScreenOn();
        }

        if (!screenOn) {
            Log.d(TAG, "mLockscreenReceiver Screen is NOT Interactive.");
        }else{
            Log.d(TAG, "mLockscreenReceiver Screen is Interactive.");
        }
        return screenOn;
    }


    /**
     * Dispatches on the intent action. The model work is posted to the handler thread so it stays
     * off the main thread that receives the broadcasts. SCREEN_OFF and USER_PRESENT are in the
     * filter but have no branch here, so they do nothing.
     */
    private BroadcastReceiver mLockscreenReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(context == null){
                return;
            }

            String action = intent.getAction();
            if(action.equals("android.intent.action.SCREEN_ON")){
                Log.d(TAG, "mLockscreenReceiver SCREEN_ON");
                KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                // The unlock activity is launched only when the screen came on while the keyguard
                // is still locking input, not when the device is already unlocked.
                if (myKM.inKeyguardRestrictedInputMode()) {
                    //it is locked
                    Log.d(TAG, "KeyGuard inKeyguardRestrictedInputMode");

                    startLockscreenActivity();

                }
            }else if (action.equals(INTENT_VERIFY_FACE)) 	{
                // The bitmap is read here on the receiving thread and captured as final by the
                // runnable.
                final Bitmap faceBitmap = intent.getParcelableExtra(EXTRA_FACE_BITMAP);

                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A missing bitmap or an unloaded verifier sends no reply at all, so the
                        // sender gets neither success nor failure.
                        if (faceBitmap != null && verifier != null) {
                            if (verifyFace(faceBitmap)){
                                sendIntent(INTENT_FACE_VERIFIED_SUCCESS);
                            }else {
                                sendIntent(INTENT_FACE_VERIFIED_FAILED);
                            }
                        }
                    }
                });

            }else if (action.equals(INTENT_REGISTER_FACE)) 	{

                final Bitmap faceBitmap = intent.getParcelableExtra(EXTRA_FACE_BITMAP);

                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Failure to register is silent: only success is broadcast.
                        if (faceBitmap != null && verifier != null && verifier.registerFace(faceBitmap)){
                            sendIntent(INTENT_FACE_REGISTERED_SUCCESS);
                        }
                    }
                });

            }else if (action.equals(INTENT_DETECT_FACE)){
                final Bitmap cameraBitmap = intent.getParcelableExtra(EXTRA_FACE_BITMAP);
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraBitmap != null && detector != null) {
                            Classifier.Recognition recognition = detectFace(cameraBitmap);
                            // detectFace returns the first recognition or null, which maps to
                            // FACE_DETECTED (with the recognition as extra) or NO_FACE_DETECTED.
                            if (recognition != null) {
                                sendIntent(INTENT_FACE_DETECTED, recognition);
                            } else {
                                sendIntent(INTENT_NO_FACE_DETECTED);
                            }
                        }

                    }
                });
            }else if (action.equals(INTENT_DISPLAY_FACE_ACTIVITY)){
                Log.d(TAG, "mLockscreenReceiver ReDisplay RegisterFaceActivity");
                // When the screen is on, the lock overlay is shown first and then the activity is
                // started, so the overlay covers the screen while the activity comes up.
                if (isScreenOn()){
                    Log.d(TAG, "mLockscreenReceiver Screen is ON. Display RegisterFaceActivity");
                    displayQuickLockScreen();
                    startLockscreenActivity();
                }
            }
        }
    };

    /**
     * Passing true registers the receiver for every action handled above, and passing false
     * unregisters it.
     */
    private void startReceiver(boolean isStartReceiver){
        if (isStartReceiver){
            IntentFilter vIntentFilter = new IntentFilter();
            vIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            vIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            vIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
            vIntentFilter.addAction(INTENT_REGISTER_FACE);
            vIntentFilter.addAction(INTENT_VERIFY_FACE);
            vIntentFilter.addAction(INTENT_DETECT_FACE);
            vIntentFilter.addAction(INTENT_DISPLAY_FACE_ACTIVITY);

            // Priority only affects the order among receivers of ordered broadcasts.
            vIntentFilter.setPriority(1000);

            registerReceiver(mLockscreenReceiver, vIntentFilter, PERMISSION_FACE, null);
        }
        else {
            if (mLockscreenReceiver != null){
                unregisterReceiver(mLockscreenReceiver);
            }
        }
    }
    public LockscreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Installed on every start, so uncaught exceptions on any thread go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Goes to the foreground before any other work so the service holds its ongoing
        // notification while it runs.
        startAsForeground();

        mServiceStartId = startId;
        // The receiver is registered before the handler exists, so face requests that land in
        // between are dropped by runInBackground.
        startReceiver(true);

        // Created only once, so later starts reuse the same thread and queue.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("faceHandler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        // Each start reschedules the watchdog alarm.
        startRecurringAlarm();

        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // Unpacking is tried only when at least one model file is missing. The OBB
                        // checks below only log and do not change the flow.
                        if(!TensorFlowFaceVerification.doesPBFileExist(LockscreenService.this) ||
                                !TensorFlowFaceDetector.doesPBFileExist(LockscreenService.this)) {
                            String mainOBBPath = Helpers.getSaveFilePath(LockscreenService.this);
                            String mainOBBFileName = Helpers.getExpansionAPKFileName(LockscreenService.this, true, OBB_FILE_VERSION);
                            File OBBFile = new File(mainOBBPath, mainOBBFileName);
                            if (OBBFile.exists()) {
                                Log.d(TAG, "OBB File exists");
                            } else {
                                Log.d(TAG, "OBB File NOT exists");
                            }

                            File pbFile = new File(LockscreenService.this.getExternalFilesDir(null), "face_verify.pb");
                            // An unpack failure shows the message in ActivityAsDialog and returns
                            // early, which leaves both models unloaded until the next start.
                            if (!pbFile.exists() || !TensorFlowFaceDetector.doesPBFileExist(LockscreenService.this)) {
                                try {
                                    unpackOBB();

                                } catch (Exception e) {
                                    displayDialog(e.getMessage());
                                    e.printStackTrace();
                                    return;
                                }

                            }

                        }else{
                            Log.d(TAG, "PB files exists");

                        }
                        // IOExceptions from loading are swallowed and leave the field null, and
                        // every request branch then skips its work.
                        if(detector == null){
                            try {
                                openfaceDetector();
                            } catch (final IOException e) {
                            }


                        }

                        if(verifier == null){
                            try {
                                openFaceVerifier();
                            } catch (final IOException e) {
                            }
                        }
                    }
                });

        // START_STICKY makes the system recreate the service after it is killed, which calls
        // onStartCommand again.
        return Service.START_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void startAsForeground(){
        // A fixed id, so each call updates the same foreground notification instead of adding
        // another.
        int myID = 971235;

        //The intent to launch when the user clicks the expanded notification
        Intent intent = new Intent(this, WelcomeActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing WelcomeActivity forward rather than
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);

//Building notification
        Notification.Builder builder = new Notification.Builder(this);

        builder.setAutoCancel(false);
        builder.setTicker(this.getResources().getString(R.string.unlock_screen));
        builder.setContentTitle(getResources().getString(R.string.face_key));
        builder.setContentText(this.getResources().getString(R.string.unlock_screen));
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentIntent(pendIntent);
        // An ongoing notification that does not auto-cancel cannot be swiped away while the
        // service is in the foreground.
        builder.setOngoing(true);

        Notification notice = builder.build();

        startForeground(myID, notice);
    }
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon : R.drawable.icon;
    }


    /**
     * Returns 0 if the package lookup fails.
     */
    public int getVersionCode(){
        int verCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }
    /**
     * Opens the main expansion file at OBB_FILE_VERSION with patch version 0. For each entry it
     * unzips the entry's archive into the app's external files directory and logs whether the
     * entry's file now exists. Any exception reaches the caller in onStartCommand.
     */
    public void unpackOBB() throws Exception {
        Log.d(TAG, "Unpack OBB");

        ZipResourceFile expFile = APKExpansionSupport.getAPKExpansionZipFile(this, OBB_FILE_VERSION, 0);
        ZipResourceFile.ZipEntryRO[] entries = expFile.getAllEntries();
        Log.d(TAG, "ZipResourceFile has " + Integer.toString(entries.length) + " entries");
        for(int i = 0; i < entries.length; i++) {
            File vTargetDir = new File(this.getExternalFilesDir(null), "");
            Log.d(TAG, "Unzip " + entries[i].mZipFileName + " to " + vTargetDir.getCanonicalPath());
            ZipHelper.unzip(entries[i].mZipFileName, vTargetDir);

            File unzippedFile = new File(this.getExternalFilesDir(null), entries[i].mFileName);
            if (unzippedFile.exists()) {
                Log.d(TAG, "unzipped file exists: " + unzippedFile.getCanonicalPath());
            } else {
                Log.d(TAG, "unzipped file NOT exists: " + unzippedFile.getCanonicalPath());
            }
        }
    }

    /**
     * Schedules AlarmReceiver to fire one minute from now and then every 1000*60*20 = 1,200,000
     * ms, which is 20 minutes. RTC_WAKEUP wakes the device for it. FLAG_CANCEL_CURRENT with
     * ALARM_REQUEST_CODE replaces any earlier pending intent for this alarm, and
     * LockScreen.deactivate can cancel it using the same code.
     */
    public void startRecurringAlarm() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 1);
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am=(AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1000*60*20, pendingIntent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters the face receiver first, so no new work is posted to a thread that is
        // quitting.
        startReceiver(false);
        // quitSafely lets tasks already due finish and drops delayed ones, such as a pending
        // dismissLockAlertRunnable.
        handlerThread.quitSafely();
    }

    /**
     * Work is silently dropped while the handler is null, which is the case before the first
     * onStartCommand.
     */
    private void runInBackground(Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    private void startLockscreenActivity(){

        // The activity opens in verify mode (registerMode false) only once the verifier has loaded
        // and a face has been saved. Otherwise screen-on does nothing.
        if(verifier != null && verifier.hasSavedFaceEmbeddings()) {
            Log.d(TAG, "Start RegisterFaceAcivity");
            Intent startLockscreenActIntent = new Intent(mContext, RegisterFaceActivity.class);
            startLockscreenActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startLockscreenActIntent.putExtra("registerMode", false);
            startLockscreenActIntent.putExtra("solteTecCalling", "1");
            startActivity(startLockscreenActIntent);
        }
    }

    private void openfaceDetector() throws IOException {
        // The detector and the verifier are built from the same model file at the same 160-pixel
        // input size.
        this.detector = TensorFlowFaceDetector.create(
                getAssets(),
                FACE_RECO_MODEL_FILE,
                "",
                FACE_RECO_INPUT_SIZE, this);

    }

    private Classifier.Recognition detectFace(Bitmap cameraBitmap) {
        List<Classifier.Recognition> recognitions = detector.recognizeImage(cameraBitmap);
        if(recognitions != null && recognitions.size() > 0) {
            return recognitions.get(0);
        }
        return null;
    }

    private void openFaceVerifier() throws IOException {
        this.verifier = TensorFlowFaceVerification.create(
                getAssets(),
                FACE_RECO_MODEL_FILE,
                "",
                FACE_RECO_INPUT_SIZE, this);
    }

    /**
     * Returns false without running the model when no face has been saved, so an unregistered
     * device always gets FACE_VERIFIED_FAILED.
     */
    private boolean verifyFace(Bitmap faceBitmap) {
        return verifier != null && faceBitmap != null && verifier.hasSavedFaceEmbeddings() && verifier.isThisTheSameFace(faceBitmap);
    }

    /**
     * Broadcasts a bare action with no extras or receiver permission.
     */
    private void sendIntent(String intentName){
        Intent intent = new Intent(intentName);
        sendBroadcast(intent);
    }

    private void sendIntent(String intentName, Classifier.Recognition recognition){
        Intent intent = new Intent(intentName);
        intent.putExtra(EXTRA_RECOGNITION, recognition);
        sendBroadcast(intent);
    }

    /**
     * Dismisses the overlay if it is showing, then clears the field so the next
     * displayQuickLockScreen builds a fresh dialog.
     */
    final Runnable dismissLockAlertRunnable = new Runnable() {
        @Override
        public void run() {
            if(lockAlertDialog != null && lockAlertDialog.isShowing()) {
                lockAlertDialog.dismiss();
            }
            lockAlertDialog = null;
        }
    };

    /**
     * Shows a full-screen, non-cancelable, transparent overlay for five seconds. If it is called
     * again while showing, it reuses the dialog and posts a second timer. The first timer to fire
     * dismisses the dialog, and the dismiss listener removes the remaining ones.
     */
    private void displayQuickLockScreen(){
        if(lockAlertDialog == null) {
            View npView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.activity_quick_lock, null);

            AlertDialog.Builder dlgAlertBuilder = new AlertDialog.Builder(this);
            dlgAlertBuilder.setView(npView);
            dlgAlertBuilder.setCancelable(false);

            lockAlertDialog = dlgAlertBuilder.create();

            // TYPE_SYSTEM_ALERT lets a dialog created from a service context draw over other apps.
            // This depends on the overlay permission that checkOverlayPermission asks for.
            lockAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            lockAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            int screenWidth = displayMetrics.widthPixels;

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(lockAlertDialog.getWindow().getAttributes());
            // The window is sized to the full display in pixels. For example, display metrics of
            // 1080 by 1920 give a 1080 by 1920 window.
            lp.width = screenWidth;
            lp.height = screenHeight;

            lockAlertDialog.getWindow().setAttributes(lp);

            lockAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Removes the pending auto-dismiss whenever the dialog goes away by any route.
                    handler.removeCallbacks(dismissLockAlertRunnable);
                }
            });
        }

        lockAlertDialog.show();
        // Runs on the handler thread 5000 ms after show, unless the dialog was dismissed first.
        handler.postDelayed(dismissLockAlertRunnable, 5000);

    }

    private void displayDialog(String message){
        // NEW_TASK is required to start an activity from a service context. The message is passed
        // under the ActivityAsDialogMessage key.
        Intent openDialogIntent = new Intent(mContext, ActivityAsDialog.class);
        openDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        openDialogIntent.putExtra("ActivityAsDialogMessage", message);
        startActivity(openDialogIntent);
    }

    /**
     * Returns true below API 23 without checking. On later versions it shows the explaining dialog
     * before returning false.
     */
    public boolean checkOverlayPermission(){
        boolean overlayPermissionIsGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    != PackageManager.PERMISSION_GRANTED) {
                overlayPermissionIsGranted = false;
                displayOverlayPermissionDialog();
            }
        }
        return overlayPermissionIsGranted;
    }

    private void displayOverlayPermissionDialog(){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The Material alert theme is used on API 21 and later, and the default dialog theme
            // otherwise.
            builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getResources().getString(R.string.overlay_permission_title))
                .setMessage(getResources().getString(R.string.overlay_permission_message))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the request to the LockScreen singleton when the user taps OK.
                        LockScreen.getInstance().requestOverlayPermission();
                    }
                })
                .setIcon(R.drawable.icon_lock_large)
                .show();

    }

}
