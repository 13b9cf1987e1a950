/*
 * Stand-in for TensorFlow's Android inference library (libtensorflow_inference), whose native
 * Android library cannot load on the JVM. It keeps the members this app calls and hands the work
 * to TensorFlow Java.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TUint8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a frozen graph in a TensorFlow Java session; fed tensors serve one run and are then closed,
 * and its outputs stay readable by fetch until the next run or close.
 */
public class TensorFlowInferenceInterface {
    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> feeds = new LinkedHashMap<>();
    private List<String> fetchNames = null;
    private Result result = null;
    private long lastRunMillis = 0;

    /**
     * Loads the frozen graph from the file at the path given as model.
     */
    public TensorFlowInferenceInterface(AssetManager assetManager, String model) throws IOException {
        try {
            // Reads model only as a file path and ignores assetManager, unlike the Android
            // library, which also loads from the app's assets.
            graph.importGraphDef(GraphDef.parseFrom(Files.readAllBytes(Paths.get(model))));
        } catch (IOException | RuntimeException e) {
            graph.close();
            throw e;
        }
        session = new Session(graph);
    }

    public Graph graph() {
        return graph;
    }

    public void feed(String inputName, byte[] src, long... dims) {
        feed(inputName, TUint8.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    public void feed(String inputName, float[] src, long... dims) {
        feed(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    private void feed(String inputName, Tensor tensor) {
        Tensor previous = feeds.put(inputName, tensor);
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Runs the graph on the fed inputs, keeping the named outputs for fetch.
     */
    public void run(String[] outputNames, boolean enableStats) {
        closeResult();
        long start = System.currentTimeMillis();
        Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor> feed : feeds.entrySet()) {
            runner.feed(feed.getKey(), feed.getValue());
        }
        for (String outputName : outputNames) {
            runner.fetch(outputName);
        }
        try {
            result = runner.run();
            fetchNames = Arrays.asList(outputNames);
        } finally {
            for (Tensor tensor : feeds.values()) {
                tensor.close();
            }
            feeds.clear();
            lastRunMillis = System.currentTimeMillis() - start;
        }
    }

    /**
     * Copies the named output of the last run into dst.
     */
    public void fetch(String outputName, float[] dst) {
        int index = fetchNames == null ? -1 : fetchNames.indexOf(outputName);
        if (index < 0) {
            throw new IllegalArgumentException("Output '" + outputName + "' was not fetched by the last run");
        }
        ((TFloat32) result.get(index)).copyTo(DataBuffers.of(dst, false, false));
    }

    public String getStatString() {
        return "Last run: " + lastRunMillis + " ms";
    }

    public void close() {
        closeResult();
        session.close();
        graph.close();
    }

    private void closeResult() {
        if (result != null) {
            result.close();
            result = null;
            fetchNames = null;
        }
    }
}
