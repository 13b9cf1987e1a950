package com.welnovex.soltetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.welnovex.soltetec.env.ImageUtils;
import com.welnovex.soltetec.lockscreen.LockscreenService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.op.Ops;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small face models and camera frames for the tests.
 * Detector: the top score is the brightest channel's mean over 255, the box is fixed.
 * Verifier: the embeddings are the channel means, each repeated over a third of the 128 values.
 */
public final class TestSupport {
    /**
     * Each is a {Y, U, V} triple for nv21 and face. The arrays are public and static, so a test
     * that writes into one changes it for every later test in the same JVM.
     */
    public static final int[] RED = {81, 90, 240};
    public static final int[] BLUE = {41, 240, 110};
    public static final int[] DARK = {32, 128, 128};

    /**
     * The GraphDef bytes of a detector that reads a uint8 image batch and always reports one face
     * of class 1 over the middle half of the frame. For channel means 128, 64 and 32 the score is
     * 128/255, about 0.502.
     */
    public static byte[] detectorGraph() {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TUint8> image = tf.withName("image_tensor").placeholder(TUint8.class);
            // With a batch, height, width, channel layout, averaging over axes 1 and 2 leaves one
            // mean per channel for each image.
            Operand<TFloat32> means = tf.math.mean(tf.dtypes.cast(image, TFloat32.class), tf.constant(new int[]{1, 2}));
            Operand<TFloat32> score = tf.math.div(tf.max(means, tf.constant(1)), tf.constant(255f));
            // A [1, 1] shape holds a single score, so only a batch of one image gets through the
            // reshape.
            tf.withName("detection_scores").reshape(score, tf.constant(new int[]{1, 1}));
            tf.withName("detection_boxes").constant(new float[][][]{{{0.25f, 0.25f, 0.75f, 0.75f}}});
            tf.withName("detection_classes").constant(new float[][]{{1f}});
            tf.withName("num_detections").constant(new float[]{1f});
            return graph.toGraphDef().toByteArray();
        }
    }

    /**
     * Column i of the matrix picks channel i % 3, so the values alternate between the channels
     * rather than forming blocks. For example, means 10, 20, 30 give 10, 20, 30, 10, ... ending
     * 10, 20. Channels 0 and 1 each fill 43 values and channel 2 fills 42. The product needs an
     * input with exactly three channels.
     */
    public static byte[] verifierGraph() {
        float[][] spread = new float[3][128];
        for (int i = 0; i < 128; i++) {
            spread[i % 3][i] = 1f;
        }
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TFloat32> input = tf.withName("input").placeholder(TFloat32.class);
            Operand<TFloat32> means = tf.math.mean(input, tf.constant(new int[]{1, 2}));
            tf.withName("embeddings").linalg.matMul(means, tf.constant(spread));
            return graph.toGraphDef().toByteArray();
        }
    }

    public static void writeModels(Context context) throws IOException {
        File dir = context.getExternalFilesDir(null);
        // These are the file names the detector and verifier classes read from this folder.
        Files.write(new File(dir, TensorFlowFaceDetector.PB_FILENAME).toPath(), detectorGraph());
        Files.write(new File(dir, TensorFlowFaceVerification.PB_FILENAME).toPath(), verifierGraph());
    }

    /** The main expansion file, version 14, as the Play store would leave it. */
    public static File expansionFile(Context context) {
        // The folder is made here because FileOutputStream, which callers open on this file, does
        // not create missing folders.
        File dir = new File(Helpers.getSaveFilePath(context));
        dir.mkdirs();
        return new File(dir, Helpers.getExpansionAPKFileName(context, true, LockscreenService.OBB_FILE_VERSION));
    }

    public static void writeExpansionZip(Context context) throws IOException {
        // Entries sit at the zip root under the model file names. Closing the stream finishes the
        // last entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansionFile(context)))) {
            zip.putNextEntry(new ZipEntry(TensorFlowFaceDetector.PB_FILENAME));
            zip.write(detectorGraph());
            zip.putNextEntry(new ZipEntry(TensorFlowFaceVerification.PB_FILENAME));
            zip.write(verifierGraph());
        }
    }

    /** A camera frame in NV21 of one colour, given as {Y, U, V}. */
    public static byte[] nv21(int width, int height, int[] yuv) {
        // A Y plane of width*height bytes comes first, then chroma pairs with V before U, as NV21
        // needs while width*height is even. A 2x2 frame is Y, Y, Y, Y, V, U. The byte cast keeps
        // the low 8 bits, so 240 is stored as -16.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < width * height ? yuv[0] : (i % 2 == 0 ? yuv[2] : yuv[1]));
        }
        return frame;
    }

    /** A 160x160 picture of the colour that the camera frame of that {Y, U, V} shows. */
    public static Bitmap face(int[] yuv) {
        // A 2x2 frame holds a single chroma pair, so all four pixels convert to the same colour
        // and argb[0] stands for them all.
        int[] argb = new int[4];
        ImageUtils.convertYUV420SPToARGB8888(nv21(2, 2, yuv), 2, 2, argb);
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb[0]);
        return bitmap;
    }

    /** Runs the main looper until the condition holds, while the service's thread works. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait lasts two minutes at most. The condition is checked before the deadline, so one
        // that already holds returns at once. Idling runs what was posted to the main looper, and
        // the sleep gives the service's thread time.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static boolean broadcastSent(Application app, String action) {
        // This looks at every broadcast sent since the test began, so an earlier one with the
        // action also counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Another app installed beside this one, which holds none of its permissions. */
    public static Context anotherApp(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(info.packageName, 0);
    }

    /**
     * Starts LockscreenService as the system would, and waits until its models answer a face
     * detection request.
     */
    public static LockscreenService startLockService(Application app) throws InterruptedException {
        // The service starts with flags 0 and start id 1, as on a first start. A dark face is
        // enough here: either answer shows that the models loaded and ran.
        LockscreenService service = Robolectric.buildService(LockscreenService.class).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(LockscreenService.INTENT_DETECT_FACE)
                .putExtra(LockscreenService.EXTRA_FACE_BITMAP, face(DARK)));
        await(() -> broadcastSent(app, LockscreenService.INTENT_NO_FACE_DETECTED)
                || broadcastSent(app, LockscreenService.INTENT_FACE_DETECTED));
        return service;
    }

    /** Gives the activity a front camera and the permission, and creates its preview surface. */
    public static Camera openFrontCamera(RegisterFaceActivity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The camera info and the permission are set before the callbacks run, so the callbacks
        // already see them. Robolectric's fake holder does not call the callbacks by itself, so
        // the loop below does.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SurfaceView preview = activity.findViewById(R.id.cameraPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity.camera;
    }

    /** Hands a camera frame of that colour to the preview callback. */
    public static void showFace(Camera camera, int[] yuv) {
        // The frame is sized from the preview size, so it holds width*height*3/2 bytes, the NV21
        // length for that size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height, yuv));
    }
}
