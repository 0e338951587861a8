// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite): it runs models in
// native code (libtensorflowlite_jni) that exists only for Android's ABIs, so no model runs on this
// machine; each call says so. DataType and Tensor are the real ones (tensorflow-lite-api).
package org.tensorflow.lite;

import java.util.Map;

/**
 * Can be built with no model, unlike TensorFlow Lite's, whose constructors all take one.
 */
public final class Interpreter {
    private static IllegalStateException noEngine() {
        return new IllegalStateException("TensorFlow Lite's native engine is not available on this machine");
    }

    public Tensor getInputTensor(int inputIndex) {
        throw noEngine();
    }

    public void run(Object input, Object output) {
        throw noEngine();
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        throw noEngine();
    }
}
