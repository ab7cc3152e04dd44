/*
 * Bridges Java calls to a native gaze-tracking library through one native handle kept in a static
 * field, so every instance shares the same native object. The constructor creates that object only
 * when no handle exists yet. Setters and calibration calls then forward the handle with their
 * arguments, and addFrame feeds camera frames in. Release frees the object and zeroes the handle.
 * Most methods return the native call's result unchanged.
 */
package camp.visual.libgaze.jni;

import android.content.Context;

import camp.visual.libgaze.callbacks.jni.LibGazeJNICallback;
import camp.visual.libgaze.camera.SensorInfo;

public class NativeWrapper {

    static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // native method below can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * Zero means no native object exists. The field is static, so it is shared by every instance,
     * and a release through one instance affects all of them.
     */
    private static long handle = 0; // Pointer to the native wrapper

    // Native functions
    private native long nativeInitWrapper(Context ctx, String cameraCharacteristics,
                                           int previewWidth, int sensorOrientation,
                                           boolean useNPU);

    private native boolean nativeDeinitWrapper(long handle);

    private native boolean nativeIsTrackerInitialized(long handle);

    private native boolean nativeSetTrackingFps(long handle, int fps);

    private native boolean nativeSetCameraSpec(long handle, float cropFocalLengthFIRaw, float sensorWidth, float sensorHeight);

    private native boolean nativeSetFixationCount(long handle, int fixationCount);

    private native boolean nativeSetCameraParameters(long handle, int orientation, int width, int height);

    private native boolean nativeSetCalibrationOption(long handle, int option);

    private native boolean nativeSetCalibrationRegion(long handle, float x, float y,
                                                      float width, float height);

    private native boolean nativeStartCalibration(long handle, int accuracy);

    private native boolean nativeStartOnePointCalibration(long handle, int accuracy);
    private native boolean nativeStartSixPointCalibration(long handle, int accuracy);

    private native boolean nativeStartCollectSamples(long handle);

    private native boolean nativeStopCalibration(long handle);

    private native boolean nativeSetCalibrationData(long handle, double[] calibrationData);

    private native boolean nativeSetCallbackInterface(long handle, LibGazeJNICallback jniCallback);

    private native boolean nativeAddFrame(long handle, long timestamp, byte[] data, int width, int height,
                              int rotation);

    private native void nativeSetTrackingStatus(long handle, boolean tracking);

    private native int nativeGetAuthorizationResult(long handle);


    public NativeWrapper(Context context, String cameraCharacteristics,
                          int previewWidth, SensorInfo sensorInfo,
                          boolean useNPU) {
        // If another instance already set the handle, it is left as is, and these arguments,
        // including the sensor orientation, never reach native code.
        if(!isInitialized()) {
            handle = nativeInitWrapper(context, cameraCharacteristics, previewWidth,
                    sensorInfo.getSensorOrientation(), useNPU);
        }
    }

    public void release() {
        if(isInitialized()) {
            nativeDeinitWrapper(handle);
            // Reset to zero so that isInitialized turns false and the next constructor call
            // creates a fresh native object. The boolean from the deinit call is not checked.
            handle = 0;
        }
    }

    public boolean isInitialized() {
        return handle != 0;
    }

    public boolean isTrackerInitialized() {
        // Reports what the native side returns, which is separate from isInitialized, since that
        // method only checks whether a handle exists.
        return nativeIsTrackerInitialized(handle);
    }

    public boolean setTrackingFps(int fps) {
        return nativeSetTrackingFps(handle, fps);
    }

    public boolean setCameraSpec(float cropFocalLengthFIRaw, float sensorWidth, float sensorHeight) {
        return nativeSetCameraSpec(handle, cropFocalLengthFIRaw, sensorWidth, sensorHeight);
    }

    public boolean setFixationCount(int fixationCount) {
        return nativeSetFixationCount(handle, fixationCount);
    }

    public boolean setCameraParameters(int orientation, int width, int height) {
        return nativeSetCameraParameters(handle, orientation, width, height);
    }

    public boolean setCalibrationOption(int option) {
        return nativeSetCalibrationOption(handle, option);
    }

    public boolean setCalibrationRegion(float x, float y, float width, float height) {
        return nativeSetCalibrationRegion(handle, x, y, width, height);
    }

    public boolean startCalibration(int accuracy) {
        return nativeStartCalibration(handle, accuracy);
    }

    public boolean startOnePointCalibration(int accuracy) {
        return nativeStartOnePointCalibration(handle, accuracy);
    }

    public boolean startSixPointCalibration(int accuracy) {
        return nativeStartSixPointCalibration(handle, accuracy);
    }

    public boolean startCollectSamples() {
        return nativeStartCollectSamples(handle);
    }

    public boolean stopCalibration() {
        return nativeStopCalibration(handle);
    }

    public boolean setCalibrationData(double[] calibrationData) {
        return nativeSetCalibrationData(handle, calibrationData);
    }

    public boolean setCallbackInterface(LibGazeJNICallback jniCallback) { return nativeSetCallbackInterface(handle, jniCallback); }

    public boolean addFrame(long timestamp, byte[] data, int width, int height, int rotation) {
        // Forwards the frame bytes with their size and rotation. The handle is passed without
        // checking isInitialized, so calls made before construction or after release reach native
        // code with a handle of zero.
        return nativeAddFrame(handle, timestamp, data, width, height, rotation);
    }

    public void setTrackingStatus(boolean tracking) {
        nativeSetTrackingStatus(handle, tracking);
    }

    public int getAuthorizationResult() {
        // Shifts the native value up by four before returning it, so a native 0 is reported as 4
        // and a native -4 as 0.
        return nativeGetAuthorizationResult(handle) + 4;
    }

}
