/*
 * Relays camera frames to LockscreenService by broadcast and acts on the answers it broadcasts
 * back. Each preview frame is converted from NV21, turned upright by the camera's orientation,
 * scaled to 160x160 and sent for detection. The detecting flag lets only one frame wait for an
 * answer at a time, and a detected or no-face answer clears it. A detected box is scaled back to
 * the upright frame, cropped and sent to be registered or verified, depending on registerMode.
 * startCamera is called from both onResume and surfaceCreated, and opens the camera only once a
 * surface holder is set and no camera is open.
 */
package com.welnovex.soltetec;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.welnovex.soltetec.env.ImageUtils;
import com.welnovex.soltetec.lockscreen.LockApplication;
import com.welnovex.soltetec.lockscreen.LockScreen;
import com.welnovex.soltetec.lockscreen.LockscreenService;

import java.io.IOException;

/**
 * Registers the user's face (registerMode true, from PINActivity) or is the lock screen
 * (registerMode false, from LockscreenService). Camera frames go to LockscreenService, which finds
 * the face and registers or verifies it. On the lock screen the PIN unlocks too.
 */
public class RegisterFaceActivity extends Activity implements PINFragment.OnFragmentInteractionListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "RegisterFaceActivity";
    /**
     * Request code matched in onRequestPermissionsResult, so the camera opens once the user grants
     * access.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 12368;
    // the models' input size
    private static final int FACE_SIZE = 160;

    /**
     * Read from the launching intent in onCreate; false means this is the lock screen.
     */
    private boolean registerMode = false;
    /**
     * Set by the fragment's view-ready callback; onPINEntered shows the wrong-PIN message only
     * once this is set.
     */
    private PINFragment pinFragment = null;
    private OverlayView overlayView = null;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; startCamera does nothing while it is
     * null.
     */
    private SurfaceHolder surfaceHolder = null;

    /**
     * Non-null only between a successful open in startCamera and stopCamera, and while it is set
     * startCamera will not open a second camera.
     */
    Camera camera = null;
    /**
     * Degrees clockwise the camera image must be turned to show upright, read from CameraInfo and
     * applied to every frame.
     */
    private int cameraOrientation = 0;
    /**
     * Reused pixel buffer, reallocated only when the preview's pixel count changes; for example,
     * 640x480 needs 307200 ints.
     */
    private int[] frameArgb = null;
    // the last frame sent for face detection, turned upright
    private Bitmap frameBitmap = null;
    // true while a frame waits for the service's face detection answer
    private boolean detecting = false;
    // the last detected face, in the 160x160 frame
    private RectF faceBox = null;

    /**
     * Registered in onResume and unregistered in onPause, so answers that arrive while paused are
     * not received.
     */
    private final BroadcastReceiver faceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LockscreenService.INTENT_FACE_DETECTED.equals(action)) {
                // The box is in the 160x160 input that onPreviewFrame sent.
                Classifier.Recognition recognition = intent.getParcelableExtra(LockscreenService.EXTRA_RECOGNITION);
                onFaceDetected(recognition.getLocation());
            } else if (LockscreenService.INTENT_NO_FACE_DETECTED.equals(action)) {
                // Clearing the box removes the drawn rectangle, and clearing detecting lets the
                // next preview frame be sent.
                faceBox = null;
                overlayView.postInvalidate();
                detecting = false;
            } else if (LockscreenService.INTENT_FACE_REGISTERED_SUCCESS.equals(action)) {
                // Registration success switches the lock on before the screen closes.
                LockScreen.getInstance().activate();
                Toast.makeText(RegisterFaceActivity.this, R.string.face_registered, Toast.LENGTH_LONG).show();
                finish();
            } else if (LockscreenService.INTENT_FACE_VERIFIED_SUCCESS.equals(action)) {
                unlock();
            }
            // INTENT_FACE_VERIFIED_FAILED: stay locked and go on with the next frames
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means lock screen mode.
        registerMode = getIntent().getBooleanExtra("registerMode", false);
        if (!registerMode) {
            // Lets the lock screen show above the keyguard and dismiss it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        setContentView(R.layout.activity_register_face);

        if (registerMode) {
            // In register mode the PIN pad is hidden, so only the camera is used.
            findViewById(R.id.pinFragment).setVisibility(View.GONE);
            // the service holds the models and answers the face broadcasts
            startService(new Intent(this, LockscreenService.class));
        }

        overlayView = (OverlayView) findViewById(R.id.faceOverlay);
        final Paint boxPaint = new Paint();
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6);
        overlayView.addCallback(new OverlayView.DrawCallback() {
            @Override
            public void drawCallback(Canvas canvas) {
                // The box is in 160x160 coordinates. Scaling by the canvas size over 160 maps it
                // onto the overlay; for example, on a 480x640 canvas x is multiplied by 3 and y by
                // 4.
                RectF box = faceBox;
                if (box != null) {
                    Matrix toView = new Matrix();
                    toView.setScale((float) canvas.getWidth() / FACE_SIZE, (float) canvas.getHeight() / FACE_SIZE);
                    toView.mapRect(box);
                    canvas.drawRect(box, boxPaint);
                }
            }
        });

        ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // unlock clears this flag, and onStop asks for the lock screen back while it is still set.
        if (!registerMode) {
            ((LockApplication) getApplication()).lockScreenShow = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LockscreenService.INTENT_FACE_DETECTED);
        filter.addAction(LockscreenService.INTENT_NO_FACE_DETECTED);
        filter.addAction(LockscreenService.INTENT_FACE_REGISTERED_SUCCESS);
        filter.addAction(LockscreenService.INTENT_FACE_VERIFIED_SUCCESS);
        filter.addAction(LockscreenService.INTENT_FACE_VERIFIED_FAILED);
        // With PERMISSION_FACE as the broadcast permission, broadcasts from senders that lack it
        // are not delivered to faceReceiver.
        registerReceiver(faceReceiver, filter, LockscreenService.PERMISSION_FACE, null);
        // Opens the camera here if the surface already exists; otherwise surfaceCreated does it.
        startCamera();
    }

    @Override
    protected void onPause() {
        // stopCamera also clears detecting, so a frame whose answer is missed while paused does
        // not block sending after resume.
        stopCamera();
        unregisterReceiver(faceReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a lock screen that is still locked asks to be shown again; after unlock the flag is
        // false and the screen stays closed.
        if (!registerMode && ((LockApplication) getApplication()).lockScreenShow) {
            // left while still locked: the service brings the lock screen back
            sendBroadcast(new Intent(LockscreenService.INTENT_DISPLAY_FACE_ACTIVITY));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The preview needs a surface, so if onResume came first the camera opens only now.
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released before the holder goes away, so the preview never outlives its
        // surface.
        stopCamera();
        surfaceHolder = null;
    }

    private void startCamera() {
        if (surfaceHolder == null || camera != null) {
            return;
        }
        // From Android 6 the camera permission is asked for at run time; if it is granted,
        // onRequestPermissionsResult opens the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        // Camera 0 is used when no camera faces the front.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            // Reads the chosen camera's info again, because after the loop info holds the last
            // camera checked, which is not the chosen one when no front camera exists.
            Camera.getCameraInfo(cameraId, info);
            cameraOrientation = info.orientation;
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open the camera", e);
            stopCamera();
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        detecting = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of this request opens the camera; after a denial there is no camera and no
        // frames.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    /**
     * Sends the frame, upright and scaled to 160x160, for face detection; one frame at a time.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while an answer is pending are dropped, not queued.
        if (detecting) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (frameArgb == null || frameArgb.length != size.width * size.height) {
            frameArgb = new int[size.width * size.height];
        }
        // Camera preview frames are NV21 unless another format is set.
        ImageUtils.convertYUV420SPToARGB8888(data, size.width, size.height, frameArgb);
        Bitmap frame = Bitmap.createBitmap(frameArgb, size.width, size.height, Bitmap.Config.ARGB_8888);
        Matrix upright = new Matrix();
        upright.postRotate(cameraOrientation);
        // The matrix turns the frame to upright, and the bitmap takes the rotated size; for
        // example, 640x480 turned 90 degrees becomes 480x640.
        frameBitmap = Bitmap.createBitmap(frame, 0, 0, size.width, size.height, upright, true);

        // Set before sending, so later frames wait for this frame's answer.
        detecting = true;
        Intent intent = new Intent(LockscreenService.INTENT_DETECT_FACE);
        intent.putExtra(LockscreenService.EXTRA_FACE_BITMAP,
                Bitmap.createScaledBitmap(frameBitmap, FACE_SIZE, FACE_SIZE, true));
        sendBroadcast(intent);
    }

    /**
     * Crops the face from the frame and sends it to be registered or verified.
     */
    private void onFaceDetected(RectF box) {
        // A copy is kept for drawing, because box is then scaled in place to frame coordinates.
        faceBox = new RectF(box);
        overlayView.postInvalidate();
        if (frameBitmap != null) {
            Matrix toFrame = new Matrix();
            // For a 480x640 upright frame, the factors are 3 and 4, so a box of (40,40,120,120)
            // becomes (120,160,360,480).
            toFrame.setScale((float) frameBitmap.getWidth() / FACE_SIZE, (float) frameBitmap.getHeight() / FACE_SIZE);
            toFrame.mapRect(box);
            Rect crop = new Rect();
            box.round(crop);
            // The rounded box is clipped to the frame; a box wholly outside it sends nothing.
            if (crop.intersect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight())) {
                Bitmap face = Bitmap.createBitmap(frameBitmap, crop.left, crop.top, crop.width(), crop.height());
                // The same crop is registered in register mode and verified on the lock screen.
                Intent intent = new Intent(registerMode ? LockscreenService.INTENT_REGISTER_FACE
                        : LockscreenService.INTENT_VERIFY_FACE);
                intent.putExtra(LockscreenService.EXTRA_FACE_BITMAP,
                        Bitmap.createScaledBitmap(face, FACE_SIZE, FACE_SIZE, true));
                sendBroadcast(intent);
            }
        }
        // Cleared even when nothing was sent, so frames keep flowing; the register or verify
        // answer arrives as a separate broadcast.
        detecting = false;
    }

    private void unlock() {
        ((LockApplication) getApplication()).lockScreenShow = false;
        finish();
    }

    @Override
    public void onPINEntered(String pin) {
        // Compares with the PIN that PINActivity saved; with no saved PIN the value is null and no
        // entry matches.
        String savedPIN = getSharedPreferences(PINActivity.PIN_PREFS, 0).getString(PINActivity.PIN_VALUE, null);
        if (pin.equals(savedPIN)) {
            unlock();
        } else if (pinFragment != null) {
            pinFragment.displayMessage(getString(R.string.wrong_pin));
        }
    }

    @Override
    public void onPINChanged(String pin) {
    }

    @Override
    public void onPINFragmentViewReady(PINFragment pinFragment) {
        this.pinFragment = pinFragment;
    }
}
