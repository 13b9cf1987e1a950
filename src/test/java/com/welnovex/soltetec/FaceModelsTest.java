/*
 * Runs the face detector and verifier on test graphs that TestSupport writes before each test. The
 * detector test checks that one face is kept, that its box is in 160x160 input coordinates and
 * that the box survives a Parcel round trip. Another test checks that creating the detector fails
 * on the wrong graph or with no file. The verifier test checks that a registered face's embeddings
 * are saved, that a new verifier instance still matches them, and that a different face is
 * rejected.
 */
package com.welnovex.soltetec;

import static com.welnovex.soltetec.TestSupport.BLUE;
import static com.welnovex.soltetec.TestSupport.DARK;
import static com.welnovex.soltetec.TestSupport.RED;
import static com.welnovex.soltetec.TestSupport.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceModelsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void writeModels() throws Exception {
        // Rewritten before each test, because one test overwrites the detector's file and then
        // deletes it.
        TestSupport.writeModels(context);
    }

    @Test
    public void detectorKeepsTheTopFaceAboveTheThresholdWithItsBoxInTheInput() throws Exception {
        Classifier detector = TensorFlowFaceDetector.create(context.getAssets(), "", "", 160, context);

        List<Classifier.Recognition> faces = detector.recognizeImage(face(RED));
        assertEquals(1, faces.size());
        assertEquals(new RectF(40, 40, 120, 120), faces.get(0).getLocation());
        // A dark face scores under the threshold, so nothing is kept.
        assertTrue(detector.recognizeImage(face(DARK)).isEmpty());

        // LockscreenService hands the face on in an Intent
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(faces.get(0), 0);
        // Rewinds the parcel so the read starts at the value just written.
        parcel.setDataPosition(0);
        Classifier.Recognition copy = parcel.readParcelable(Classifier.Recognition.class.getClassLoader());
        assertEquals(new RectF(40, 40, 120, 120), copy.getLocation());
        detector.close();
    }

    @Test
    public void detectorFailsOnAGraphWithoutItsNodesOrWithoutAFile() throws Exception {
        File detectFile = new File(TensorFlowFaceDetector.getPBFilename(context));
        // The verifier's graph lacks the detector's nodes, so creation throws.
        Files.write(detectFile.toPath(), TestSupport.verifierGraph());
        assertThrows(RuntimeException.class,
                () -> TensorFlowFaceDetector.create(context.getAssets(), "", "", 160, context));
        detectFile.delete();
        // With the file gone, creation fails with some exception.
        assertThrows(Exception.class,
                () -> TensorFlowFaceDetector.create(context.getAssets(), "", "", 160, context));
    }

    @Test
    public void verifierRegistersAFaceAndTellsItFromAnother() throws Exception {
        TensorFlowFaceVerification verifier = TensorFlowFaceVerification.create(context.getAssets(), "", "", 160, context);
        assertFalse(verifier.hasSavedFaceEmbeddings());
        // With no registered face, nothing matches.
        assertFalse(verifier.isThisTheSameFace(face(RED)));

        // a model that fails to run registers no face
        TensorFlowFaceVerification failing = TensorFlowFaceVerification.create(context.getAssets(), "", "", 160, context);
        // Closing first makes the run fail, so registration returns no result and saves nothing.
        failing.close();
        failing.doFaceRegister = true;
        assertTrue(failing.recognizeImage(face(RED)).isEmpty());
        assertFalse(failing.hasSavedFaceEmbeddings());

        assertTrue(verifier.registerFace(face(RED)));
        assertTrue(verifier.hasSavedFaceEmbeddings());

        // A new instance reads the saved embeddings, so the match outlasts the verifier that
        // registered the face.
        TensorFlowFaceVerification reopened = TensorFlowFaceVerification.create(context.getAssets(), "", "", 160, context);
        assertTrue(reopened.isThisTheSameFace(face(RED)));
        assertFalse(reopened.isThisTheSameFace(face(BLUE)));
    }
}
