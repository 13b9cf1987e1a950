package com.welnovex.soltetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.welnovex.soltetec.env.ImageUtils;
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
 * Runs the face verification model and computes facial embeddings, which are compared
 * by Euclidean distance against the registered face's embeddings saved in preferences.
 * Assumes 8 bit ARGB input channels.
 */

public class TensorFlowFaceVerification implements Classifier {

  private static final Logger LOGGER = new Logger();

  // Length of the embedding vector returned by the model.
  private static final int MAX_RESULTS = 128;

  // face distance below which two faces are considered the same
  private static final double THRESHOLD = 1.06;

  // for preferences and face verification
  public static final String PB_FILENAME="face_verify.pb";
  public static final String PB_FILE_PREFERENCE="PBFILE";
  public static final String DOWNLOADED_PB_FILE="DownloadedVerifyPB";
  public static final String FACE_EMBEDDING_PREFERENCE="MyFaceEmbedding";
  public static final String NUM_EMBEDDINGS="numEmbeddings";
  public static final String EMBEDDING_FLOAT_VALUE="embeddingFloat";

  // Config values.
  private String inputName;
  // Pre-allocated buffers.
  private int[] intValues;
  private byte[] byteValues;
  private float[] floatValues;
  private float[] outputEmbeddings;
  private float[] outputLocations;
  private float[] outputScores;
  private float[] outputClasses;
  private float[] outputNumDetections; // [0] is number of detections returned
  private String[] outputNames;

  private int inputSize;

  // tensorflow interface for running networks on Android)
  private TensorFlowInferenceInterface inferenceInterface;

  // don't expect ever to have labels with the face verification model
  private Vector<String> labels = new Vector<String>();

  /**
   * Initializes a native TensorFlow session for computing face embeddings.
   *
   * @param assetManager  The asset manager to be used to load assets.
   * @param modelFilename Unused; the model is loaded from {@link #getPBFilename(Context)}.
   * @param labelFilename Unused.
   * @param inputSize The size of image input
   * @param context   The app context used to save shared preferences.
   */

  public static TensorFlowFaceVerification create(
          final AssetManager assetManager,
          final String modelFilename,
          final String labelFilename,
          final int inputSize,
          final Context context) throws IOException {
    TensorFlowFaceVerification faceVerify = new TensorFlowFaceVerification();

    // The model is read from the path given by getPBFilename, not from modelFilename or the asset
    // manager.
    faceVerify.inferenceInterface = new TensorFlowInferenceInterface(assetManager, getPBFilename(context));

    Graph g = faceVerify.inferenceInterface.graph();
    faceVerify.inputName = "input";

    // Both node lookups fail fast with a RuntimeException if the graph lacks the expected "input"
    // or "embeddings" node.
    final Operation inputOp = g.operation(faceVerify.inputName);
    if (inputOp == null) {
      throw new RuntimeException("Failed to find input Node '" + faceVerify.inputName + "'");
    }
    faceVerify.inputSize = inputSize;

    final Operation outputEmbeddingOperation = g.operation("embeddings");
    if (outputEmbeddingOperation == null) {
      throw new RuntimeException("Failed to find output Node 'embeddings'");
    }
    faceVerify.outputNames = new String[]{"embeddings"};

    // Pre-allocate buffers.
    faceVerify.intValues = new int[faceVerify.inputSize * faceVerify.inputSize];
    faceVerify.byteValues = new byte[faceVerify.inputSize * faceVerify.inputSize * 3];
    // Three floats per pixel (RGB). For example, an inputSize of 160 gives 160 * 160 * 3 = 76800
    // floats.
    faceVerify.floatValues = new float[faceVerify.inputSize * faceVerify.inputSize * 3];
    // Must match the embedding length the model outputs; fetch fills exactly this many floats.
    faceVerify.outputEmbeddings = new float[MAX_RESULTS];

    // The context must be set before loading, because getSavedFaceEmbeddings returns null without
    // one.
    faceVerify.setContext(context);
    // Loads any registered face up front, so comparisons work from the first frame.
    faceVerify.getSavedFaceEmbeddings();

    return faceVerify;
  }

  private TensorFlowFaceVerification() {
  }

    // when set, recognizeImage saves the next face as the registered face
    public boolean doFaceRegister = false;
    // embeddings of the registered face
    float[] savedFaceEmbeddings = null;
    /**
     * Computes the embedding for this bitmap and stores it as the registered face. Returns false
     * if run or fetch throws, leaving the stored face unchanged.
     */
    public boolean registerFace(final Bitmap bitmap) {
        // Assumes the bitmap is already inputSize x inputSize.
        // Convert the pixel values from 0-255 ints to floats in [0, 1].
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        // Loops over all inputSize * inputSize pixels, so the bitmap must be exactly inputSize x
        // inputSize. Alpha is dropped: 0xFF8040C0 gives red 128/255 = 0.502, green 64/255 = 0.251,
        // blue 192/255 = 0.753.
        for (int i=0; i<intValues.length; ++i) {
            final int val = intValues[i];
            int red = (((val >> 16) & 0xFF));
            int green = (((val >> 8) & 0xFF));
            int blue = ((val & 0xFF));
            floatValues[i * 3 + 0] = red / 255.0f;
            floatValues[i * 3 + 1] = green / 255.0f;
            floatValues[i * 3 + 2] = blue / 255.0f;
        }

        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);

        // Run the inference call.
        try {
            inferenceInterface.run(outputNames, logStats);
        } catch (Exception e) {
            Log.e("TensorFlowFaceVerif", "run failed", e);
            e.printStackTrace();
            return false;
        }

        // Copy the output Tensor back into the output array.
        this.outputEmbeddings = new float[MAX_RESULTS];
        try {
            inferenceInterface.fetch(outputNames[0], this.outputEmbeddings);
        } catch (Exception e) {
            Log.e("TensorFlowFaceVerif", "fetch failed", e);
            return false;
        }

        // saveFaceEmbeddings keeps this array by reference. It stays intact only because each
        // inference allocates a new outputEmbeddings array.
        saveFaceEmbeddings(outputEmbeddings);

        // Cleared so recognizeImage does not register the next frame again.
        doFaceRegister = false;
        return true;
    }

    /**
     * Returns true only when a registered face exists and the Euclidean distance is below
     * THRESHOLD. Returns false if nothing is registered or inference fails.
     */
    public boolean isThisTheSameFace(final Bitmap bitmap) {
        if (savedFaceEmbeddings == null) {
            // if we don't have embedding loaded into memory, get them from persistent storage
            savedFaceEmbeddings = getSavedFaceEmbeddings();
        }

        // Assumes the bitmap is already inputSize x inputSize.
        // Convert the pixel values from 0-255 ints to floats in [0, 1].
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        for (int i=0; i<intValues.length; ++i) {
            final int val = intValues[i];
            int red = (((val >> 16) & 0xFF));
            int green = (((val >> 8) & 0xFF));
            int blue = ((val & 0xFF));
            floatValues[i * 3 + 0] = red / 255.0f;
            floatValues[i * 3 + 1] = green / 255.0f;
            floatValues[i * 3 + 2] = blue / 255.0f;
        }

        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);

        // Run the inference call.
        try {
            inferenceInterface.run(outputNames, logStats);
        } catch (Exception e) {
            Log.e("TensorFlowFaceVerif", "run failed", e);
            e.printStackTrace();
            return false;
        }

        // Copy the output Tensor back into the output array.
        this.outputEmbeddings = new float[MAX_RESULTS];
        try {
            inferenceInterface.fetch(outputNames[0], this.outputEmbeddings);
        } catch (Exception e) {
            Log.e("TensorFlowFaceVerif", "fetch failed", e);
            return false;
        }

        // With no registered face, the answer is always false.
        if (savedFaceEmbeddings != null) {
            double face_distance = distance(savedFaceEmbeddings, outputEmbeddings);
            LOGGER.i("Face Distance=%f", face_distance);

            // This is a strict comparison, so a distance of exactly 1.06 counts as a different
            // face.
            if(face_distance<THRESHOLD){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs inference and returns the classification results.
     */
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        // Assumes the bitmap is already inputSize x inputSize.
        // Convert the pixel values from 0-255 ints to floats in [0, 1].
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        for (int i=0; i<intValues.length; ++i) {
            final int val = intValues[i];
            int red = (((val >> 16) & 0xFF));
            int green = (((val >> 8) & 0xFF));
            int blue = ((val & 0xFF));
            floatValues[i * 3 + 0] = red / 255.0f;
            floatValues[i * 3 + 1] = green / 255.0f;
            floatValues[i * 3 + 2] = blue / 255.0f;
        }

        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);

        // Run the inference call.
        try {
            inferenceInterface.run(outputNames, logStats);
        } catch (Exception e) {
            Log.e("TensorFlowFaceVerif", "run failed", e);
            e.printStackTrace();
            return new ArrayList<>();
        }

        // Copy the output Tensor back into the output array.
        this.outputEmbeddings = new float[MAX_RESULTS];
        try {
            inferenceInterface.fetch(outputNames[0], this.outputEmbeddings);
        } catch (Exception e) {
            Log.e("TensorFlowFaceVerif", "fetch failed", e);
            return new ArrayList<>();
        }

        final List<Recognition> recognitions = new ArrayList<>();
        // Register mode uses up one frame: it saves the bitmap and the embedding, and returns an
        // empty list.
        if (doFaceRegister) {
            // save this face's embeddings as the registered face

            ImageUtils.saveBitmap(bitmap,"registeredFace.png");
            saveFaceEmbeddings(outputEmbeddings);

            doFaceRegister = false;
        } else if (savedFaceEmbeddings != null) {
            double face_distance = distance(savedFaceEmbeddings, outputEmbeddings);
            // This cutoff is stricter than THRESHOLD. A distance of 0.85 passes isThisTheSameFace
            // but yields an empty list here.
            double minThreshold = 0.7;
            if(face_distance<minThreshold){
                // Both the title and the confidence carry the distance, so lower values mean a
                // closer match.
                Recognition recognition = new Recognition("", String.valueOf(face_distance), new Float(face_distance), new RectF());
                recognitions.add(recognition);
            }
        }
        return recognitions;
    }

    private boolean logStats = false;

    @Override
    public void enableStatLogging(final boolean logStats) {
        this.logStats = logStats;
    }

    @Override
    public String getStatString() {
        return inferenceInterface.getStatString();
    }

    @Override
    public void close() {
        inferenceInterface.close();
    }

  // preferences is where we save and get the settings
  private void saveFaceEmbeddings(float[] embeddings) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(FACE_EMBEDDING_PREFERENCE, 0);
        SharedPreferences.Editor editor = settings.edit();
        for (int i=0; i<embeddings.length;i++) {
            // Each value goes under its own key (embeddingFloat0, embeddingFloat1, ...), and the
            // count is stored alongside.
            editor.putFloat(EMBEDDING_FLOAT_VALUE+i,embeddings[i]);
        }
        editor.putInt(NUM_EMBEDDINGS,embeddings.length);
        // commit writes synchronously, so the face is persisted before the in-memory copy is
        // replaced.
        editor.commit();
        savedFaceEmbeddings = embeddings;
    }

  private float[] getSavedFaceEmbeddings() {
      float result[] = null;
      if(context!=null) {
          SharedPreferences settings = context.getSharedPreferences(FACE_EMBEDDING_PREFERENCE, 0);
          // A missing or zero count means no registered face, and the method returns null.
          int numEmbeddings = settings.getInt(NUM_EMBEDDINGS, 0);
          if (numEmbeddings > 0) {
              result = new float[numEmbeddings];
              for (int i = 0; i < numEmbeddings; i++) {
                  // A missing individual key reads back as 0.
                  result[i] = settings.getFloat(EMBEDDING_FLOAT_VALUE + i, 0);
              }
              savedFaceEmbeddings = result;
          }
      }
      return result;
    }

    public boolean hasSavedFaceEmbeddings() {
        boolean returnValue = false;

        // some basic sanity checks
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(FACE_EMBEDDING_PREFERENCE, 0);
            // Checks only the stored count and does not load the embedding.
            if (settings != null && settings.getInt(NUM_EMBEDDINGS, 0) > 0) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    //
    // the PB file is stored in the external application directory
    //

    public static String getPBFilename(Context context) {
      String result = null;
        File dir = null;
        try {
            // The model lives in the app's external files directory. If canonicalisation throws
            // IOException, the method returns null.
            dir = new File(context.getExternalFilesDir(null),PB_FILENAME);
            result = dir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
      return result;
    }

    public static boolean doesPBFileExist(Context context) {
        String filename = getPBFilename(context);
        File pb_file = null;
        boolean returnVal = false;
        // A null path is reported as "file does not exist".
        if (filename == null) {
            return returnVal;
        } else {
            pb_file = new File(filename);
            returnVal = pb_file.exists();
        }
        return returnVal;
    }

    //
    // utility functions
    //
    Context context;
  public void setContext(Context c) {this.context=c; }
 /**
  * Euclidean distance between two embeddings. It iterates over A's length, so B must be at least
  * as long. For example, A={1,2} and B={4,6} give a difference of {-3,-4} and a distance of 5.
  */
 public double distance(float[] A, float[] B) {
    float[] result1 = new float[A.length];
    for (int i = 0; i < A.length; i++) {
      result1[i] = A[i] - B[i];
    }
    return frobeniusNorm(result1);
  }

  /**
   * For a vector this is its Euclidean length. An empty array gives 0.
   */
  public double frobeniusNorm(float[] A) {
    double result = 0;
    for (int i = 0; i < A.length; i++) {
      result += Math.pow(A[i], 2);
    }
    return Math.sqrt(result);
  }


}
