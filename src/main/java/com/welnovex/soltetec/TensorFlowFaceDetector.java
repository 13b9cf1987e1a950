package com.welnovex.soltetec;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.welnovex.soltetec.env.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.tensorflow.Graph;
import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Face detector backed by a frozen TensorFlow detection graph.
 */
public class TensorFlowFaceDetector implements Classifier {
    private static final Logger LOGGER = new Logger();
    private boolean logStats                = false;

    private String inputName;
    private int inputSize;

    // Only return this many results with at least this confidence.
    private static final int MAX_RESULTS = 100;
    /**
     * Minimum score the top detection needs to be reported. The comparison is inclusive, so a
     * score of exactly 0.6 passes.
     */
    private float SCORE_THRESHOLD = 0.6f;

    // Pre-allocated buffers.
    private Vector<String> labels = new Vector<String>();

    private int[] intValues;
    /** A array to hold a single image's decoded pixel values for passing to the net */
    private byte[] byteRGBValues;
    private byte[] byteValues;
    private float[] floatValues;
    private float[] outputEmbeddings;
    private float[] outputScores;
    private float[] outputBoxes;
    private float[] outputClasses;
    private float[] outputNumDetections;
    private String[] outputNames;

    private TensorFlowInferenceInterface inferenceInterface;

    /**
     * Instances come only from create(), which fills every buffer.
     */
    private TensorFlowFaceDetector() {
    }

    public static final String DOWNLOADED_PB_FILE       = "DownloadedDetectPB";
    /** String to identify the filename of the frozen *.pb file to use */
    public static final String PB_FILENAME              = "face_detect.pb";
    /**
     * Initializes a native TensorFlow session for detecting faces.
     * The graph is loaded from the file given by {@link #getPBFilename(Context)}.
     *
     * @param assetManager The asset manager to be used to load assets.
     * @param modelFilename Not used.
     * @param labelFilename Not used.
     * @param inputSize The size of image input
     * @param context Context used to locate the frozen graph file
     */
    public static Classifier create(
            final AssetManager assetManager,
            final String modelFilename,
            final String labelFilename,
            final int inputSize,
            final Context context)
            throws IOException {
        final TensorFlowFaceDetector d = new TensorFlowFaceDetector();

        // The graph is read from the path given by getPBFilename under app external storage, not
        // from the assets. The file must exist there before create is called.
        d.inferenceInterface = new TensorFlowInferenceInterface(assetManager, getPBFilename(context));

        final Graph g = d.inferenceInterface.graph();

        d.inputName = "image_tensor";
        // The inputName node has a shape of [N, H, W, C], where
        // N is the batch size
        // H = W are the height and width
        // C is the number of channels (3 for our purposes - RGB)
        if (g.operation(d.inputName) == null) throw new RuntimeException("Failed to find input Node '" + d.inputName + "'");
        d.inputSize = inputSize;

        // Every expected output node is checked up front, so a graph lacking one fails here rather
        // than during inference.
        final Operation outputBoxesOperation = g.operation("detection_boxes");
        if (outputBoxesOperation == null) throw new RuntimeException("Failed to find output Node 'detection_boxes'");
        final Operation outputScoresOperation = g.operation("detection_scores");
        if (outputScoresOperation == null) throw new RuntimeException("Failed to find output Node 'detection_scores'");
        final Operation outputClassesOperation = g.operation("detection_classes");
        if (outputClassesOperation == null) throw new RuntimeException("Failed to find output Node 'detection_classes'");
        final Operation outputNumDetectionsOperation = g.operation("num_detections");
        if (outputNumDetectionsOperation == null) throw new RuntimeException("Failed to find output Node 'num_detections'");

        // Pre-allocate buffers.
        d.outputNames = new String[] { "detection_boxes", "detection_scores" };
        // Buffers are sized for a square inputSize by inputSize RGB image. For example, 300 gives
        // 90000 pixels and 270000 bytes.
        d.intValues = new int[d.inputSize * d.inputSize];
        d.byteValues = new byte[d.inputSize * d.inputSize * 3];
        d.floatValues = new float[d.inputSize * d.inputSize * 3];
        d.byteRGBValues = new byte[d.inputSize * d.inputSize * 3];
        d.outputScores = new float[MAX_RESULTS];
        // Four box coordinates per result, stored as top, left, bottom, right, as read below.
        d.outputBoxes = new float[MAX_RESULTS * 4];
        d.outputClasses = new float[MAX_RESULTS];
        d.outputNumDetections = new float[1];
        return d;
    }

    @Override public List<Recognition> recognizeImage(final Bitmap bitmap) {
        // The bitmap must be exactly inputSize by inputSize. intValues holds only inputSize
        // squared pixels, and the whole array is converted below.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Unpacks ARGB ints into interleaved R, G, B bytes and drops alpha. For example,
        // 0xFF112233 becomes 0x11, 0x22, 0x33.
        for (int iLoop = 0; iLoop < intValues.length; ++iLoop) {
            byte R = (byte) ((intValues[iLoop] >> 16) & 0xFF);
            byte G = (byte) ((intValues[iLoop] >> 8) & 0xFF);
            byte B = (byte) ((intValues[iLoop] & 0xFF));

            byteRGBValues[iLoop * 3 + 0] = R;
            byteRGBValues[iLoop * 3 + 1] = G;
            byteRGBValues[iLoop * 3 + 2] = B;
        }

        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, byteRGBValues, 1, inputSize, inputSize, 3);

        // Run the inference call.
        long timeNow = System.currentTimeMillis();
        try {
            // A failed run is logged and not rethrown. The method still fetches and returns a
            // list, which may be empty.
            inferenceInterface.run(outputNames, logStats);
        } catch (Exception e){
            Log.e("TensorFlowFaceVerif", "run failed", e);
            e.printStackTrace();
        }
        LOGGER.d("Face Detect Run time: %d ms", (System.currentTimeMillis() - timeNow));
        outputEmbeddings = new float[MAX_RESULTS];

        // Copy the output Tensor back into the output array.
        try {
            outputNumDetections[0] = 0;
            inferenceInterface.fetch("detection_boxes", outputBoxes);
            inferenceInterface.fetch("detection_scores", outputScores);
        } catch (Exception e){
            Log.e("TensorFlowFaceVerif", "fetch failed", e);
        }

        // Keep only the top detection if it passes the score threshold
        final ArrayList<Recognition> recognitions = new ArrayList<Recognition>();
        // Only index 0 is examined, so at most one recognition is returned whatever the other
        // scores are.
        if (outputScores[0] >= SCORE_THRESHOLD) {
            // Box values are scaled by inputSize into pixels and reordered into RectF's left, top,
            // right, bottom. For example, 0.25 with inputSize 300 becomes 75.
            RectF detection = new RectF(outputBoxes[1] * inputSize,
                    outputBoxes[0] * inputSize,
                    outputBoxes[3] * inputSize,
                    outputBoxes[2] * inputSize);
            final Recognition recognition =
                    new Recognition(
                            "",
                            "",
                            outputScores[0],
                            detection);
            recognitions.add(recognition);
        }
        return recognitions;
    }

    @Override public void enableStatLogging(final boolean logStats) {
        this.logStats = logStats;
    }

    @Override public String getStatString() {
        return inferenceInterface.getStatString();
    }

    @Override public void close() {
        inferenceInterface.close();
    }

    /**
     * Euclidean distance between two embeddings. embeddings2 must be at least as long as
     * embeddings1. For example, (0,0) and (3,4) give 5.
     */
    public double distance(final float[] embeddings1, final float[] embeddings2) {
        float[] diff = new float[embeddings1.length];  // vector for the difference of two embedding
        for (int i = 0; i < embeddings1.length; i++) {
            diff[i] = embeddings1[i] - embeddings2[i];
        }
        return l2Norm(diff);
    }

    public double l2Norm(float[] embedding) {
        double sim = 0;
        for (int i = 0; i < embedding.length; i++) {
            sim += Math.pow(embedding[i], 2);
        }
        return Math.sqrt(sim);
    }

    /**
     * Where we look for the frozen *.pb detection file
     * @param context
     * @return The canonical path of the frozen *.pb file, or null if it can't be resolved
     */
    public static String getPBFilename(final Context context) {
        String fullFileName = null;
        try {
            File baseDir = new File(context.getExternalFilesDir(null), PB_FILENAME);
            fullFileName = baseDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fullFileName;
    }

    /**
     * Check to see if there are frozen detection models downloaded already
     * @param context
     */
    public static boolean doesPBFileExist(final Context context) {
        // A path that could not be resolved counts as no file.
        String pbFilename = getPBFilename(context);
        boolean fileExists = false;
        if (pbFilename == null) {
            fileExists = false;
        } else {
            File pbFile = new File(pbFilename);
            fileExists = pbFile.exists();
        }
        return fileExists;
    }
}
