package camp.visual.libgaze;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.view.TextureView;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;

import camp.visual.libgaze.callbacks.LibGazeCallback;
import camp.visual.libgaze.callbacks.LibGazeInitializationCallback;
import camp.visual.libgaze.callbacks.jni.LibGazeJNICallback;
import camp.visual.libgaze.camera.CameraContainer;
import camp.visual.libgaze.camera.CameraImageCallback;
import camp.visual.libgaze.camera.CameraListener;
import camp.visual.libgaze.camera.CameraParameters;
import camp.visual.libgaze.camera.CameraStatusCallback;
import camp.visual.libgaze.constant.CalibrationAccuracyCriteria;
import camp.visual.libgaze.constant.CalibrationMode;
import camp.visual.libgaze.constant.LibGazeInitializationErrorType;
import camp.visual.libgaze.frame.CameraFrame;
import camp.visual.libgaze.jni.NativeWrapper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * GazeTracker instance
 * <p>
 * Create instance of GazeTracker by using
 * {@link #initGaze(Context, LibGazeInitializationCallback, LibGazeCallback, String)}.
 * The constructor is private.
 * <br/><b>Must</b> release gazeTracker using {@link #deinitGaze} to deallocate gazeTracker resources.
 *
 * @see LibGazeInitializationCallback
 * @see #initGaze(Context, LibGazeInitializationCallback, LibGazeCallback, String)
 */
public class Gaze {
    static final String TAG = "Gaze";
    private static int initState = 0; // 1 while an instance is being released

    private static final String requiredPermissions[] = {
            Manifest.permission.CAMERA
    };

    @Keep
    private static final String VERSION_NAME = "2.2.5";
    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static String gerAlgHash() {
        return "77b116b050314f4a40e0fc4a0310dfa289579919";
    }

    public static String gerAlgHashShort() {
        return "77b116b0";
    }

    public static String gerAlgLog() {
        return "77b116b0 - Sam, Fri Feb 19 16:25:20 2021 +0900 : Merge pull request #39 from examplecorp/PD-242";
    }


    public static void initGaze(Context context, LibGazeInitializationCallback initCallback, LibGazeCallback gazeCallback, String licenseKey) {
        initGaze(context, initCallback, gazeCallback, null, licenseKey, 3, false);
    }

    public static void initGaze(Context context, LibGazeInitializationCallback initCallback, LibGazeCallback gazeCallback, TextureView textureView, String licenseKey) {
        initGaze(context, initCallback, gazeCallback, textureView, licenseKey, 3, false);
    }

    public static void initGaze(Context context, LibGazeInitializationCallback initCallback, LibGazeCallback gazeCallback, String licenseKey, @IntRange(from = 1, to = 8) int landmarkQuality) {
        initGaze(context, initCallback, gazeCallback, null, licenseKey, landmarkQuality, false);
    }

    public static void initGaze(Context context, LibGazeInitializationCallback initCallback, LibGazeCallback gazeCallback, TextureView textureView, String licenseKey, @IntRange(from = 1, to = 8) int landmarkQuality) {
        initGaze(context, initCallback, gazeCallback, textureView, licenseKey, landmarkQuality, false);
    }

    /**
     * Initialize {@link Gaze} instance
     * <br/>{@link LibGazeInitializationCallback} receives information about whether Gaze is created, and {@link Gaze} instance
     * <br/>{@link LibGazeCallback} will be used as default callback for GazeTracking.
     * <br/>User can remove/set new {@link LibGazeCallback} using removeGazeCallback/setGazeCallback
     * <br/>
     * <br/><b>Must</b> release gazeTracker using {@link #deinitGaze} to deallocate gazeTracker resources.
     *
     * @param context      Application context
     * @param initCallback {@link LibGazeInitializationCallback} callback to get {@link Gaze} instance
     * @param gazeCallback {@link LibGazeCallback} callback to handle gaze related datas
     * @param textureView  {@link TextureView} for camera preview
     * @param licenseKey   License key to use Gaze
     * @param landmarkQuality  1 <= landmarkQuality <= 8, values outside are clamped.
     */
    public static void initGaze(Context context, LibGazeInitializationCallback initCallback, LibGazeCallback gazeCallback, TextureView textureView, String licenseKey, @IntRange(from = 1, to = 8) int landmarkQuality,
                  boolean useGaussian) {
        // Another instance is mid-release (initState is 1 only inside release()), so creation is
        // refused and the init callback receives a null instance with code 1.
        if (initState == 1) {
            GazeLog.logDebug(TAG, "skip init");
            initCallback.onInitialize(null, LibGazeInitializationErrorType.ERROR_INIT);
            return;
        }

        Gaze gaze = new Gaze(context, gazeCallback);
        int result = 0;
        // Java evaluates arguments left to right, so initCamera runs before initNative and its
        // CameraParameters feed the native setup. A nonzero code from permission or native checks
        // is passed to the callback unchanged.
        if ((result = gaze.initNative(licenseKey, gaze.initCamera(textureView), landmarkQuality, useGaussian)) != 0) {
            initCallback.onInitialize(null, result);
            // On failure the half-built instance is released here. The threads were never started,
            // which stopThreads tolerates through its null checks.
            gaze.release();
            return;
        }

        // The threads must exist before the instance is handed out, because native gaze results
        // are posted to gazeHandler.
        gaze.startThreads();
        initCallback.onInitialize(gaze, LibGazeInitializationErrorType.ERROR_NONE);
    }

    private Gaze(Context context, LibGazeCallback gazeCallback) {
        this.context = context;
        setGazeCallback(gazeCallback);
    }

    /**
     * Returns 0 when ready. Returns 2 when a required permission is missing, returns any native
     * status other than 4 unchanged, and returns 1 when the native check passed but the wrapper
     * reports itself uninitialized.
     */
    private int checkInitStatus() {
        if (hasPermissions(Gaze.requiredPermissions) == false) {
            return 2;
        }

        // 4 means the native check passed
        int code = nativeWrapper.getAuthorizationResult();
        if (code != 4) {
            return code;
        }

        if (nativeWrapper.isInitialized()) {
            return 0;
        }

        return 1;
    }

    private boolean hasPermissions(String permissions[]) {
        // Below Android M, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            // The overlay permission cannot be checked with checkSelfPermission, so it goes
            // through Settings.canDrawOverlays instead.
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (!Settings.canDrawOverlays(context)) {
                    return false;
                }
            } else {
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    private int initNative(String licenseKey, CameraParameters result, @IntRange(from = 1, to = 8) int landmarkQuality, boolean useGaussian) {
        // before we init natives we need to validate params
        if (landmarkQuality < 1) landmarkQuality = 1;
        if (landmarkQuality > 8) landmarkQuality = 8;

        // create native
        nativeWrapper = new NativeWrapper(context, licenseKey, landmarkQuality, result, useGaussian);

        int code = checkInitStatus();
        if (code != 0) {
            return code;
        }

        // Camera geometry and the JNI callback are set only after the status check succeeds.
        nativeWrapper.setCameraParameters(result.getSensorOrientation(), result.getPreviewSize().getWidth(), result.getPreviewSize().getHeight());
        nativeWrapper.setCallbackInterface(jniCallback);
        return 0;
    }

    @SuppressLint("MissingPermission")
    private CameraParameters initCamera(TextureView textureView) {
        if (textureView != null) {
            cameraContainer = new CameraContainer(context, textureView);
        } else {
            cameraContainer = new CameraContainer(context);
        }
        cameraContainer.setCallback(cameraListener);
        return cameraContainer.getCameraParameters();
    }

    private void releaseCamera() {
        if (cameraContainer != null) {
            cameraContainer.destroy();
            cameraContainer = null;
        }
    }

    private boolean processFrame(final long time, final byte[] data, final int width, final int height, final int rotation) {
        // release() frees the native wrapper under the same lock, so it waits for the frame in
        // process, and a frame that meets a release in progress is dropped.
        if (!lock.tryLock()) {
            return false;
        }
        try {
            if (!this.isReady()) {
                return false;
            }

            return nativeWrapper.addFrame(time, data, width, height, rotation);
        } finally {
            lock.unlock();
        }
    }

    private void startThreads() {
        this.gazeThread = new HandlerThread("GazeThread", Process.THREAD_PRIORITY_MORE_FAVORABLE);
        this.gazeThread.start();
        this.gazeHandler = new Handler(this.gazeThread.getLooper());

        this.calibrationThread = new HandlerThread("CalibrationThread");
        this.calibrationThread.start();
        new Handler(this.calibrationThread.getLooper());
    }

    private void stopThreads() {
        if (this.gazeThread != null) {
            this.gazeThread.quitSafely();
            this.gazeThread = null;
        }

        if (this.calibrationThread != null) {
            this.calibrationThread.quitSafely();
            this.calibrationThread = null;
        }
    }

    /**
     * Release {@link Gaze} instance and deallocate resources.
     *
     * @param gazeTracker {@link Gaze} instance to release
     */
    public static boolean deinitGaze(Gaze gazeTracker) {
        gazeTracker.release();
        return true;
    }

    /**
     * Release is guarded by a fair lock and the state field, so only the first call does the work.
     * Later calls return early, which also makes deinitGaze repeatable.
     */
    private void release() {
        long d1 = System.currentTimeMillis();
        lock.lock();
        try {
            if (this.state != 0) {
                return;
            }
            this.state = 1;
            // While initState is 1, initGaze refuses new instances.
            initState = 1;

            {
                // This runs while state is 1, not 2, so checkNotReleased does not throw inside
                // stopTracking and removeCallbacks. stopCalibration skips native work here because
                // isReady needs state 0.
                stopThreads();
                stopTracking();
                removeCallbacks();

                nativeWrapper.release();
                nativeWrapper = null;

                this.context = null;
                this.releaseCamera();
            }
            // From here on every public method that calls checkNotReleased throws
            // IllegalStateException.
            this.state = 2;
            initState = 0;

        } finally {
            lock.unlock();
        }

        long d2 = System.currentTimeMillis();
        GazeLog.logDebug(TAG, "release duration " + (d2 - d1));
    }

    private boolean isReady() {
        // A frame or request is accepted only while the instance is alive (state 0) and the native
        // side reports itself initialized.
        return this.state == 0 && this.isNativeReady();
    }

    private boolean isNativeReady() {
        return nativeWrapper != null && nativeWrapper.isInitialized();
    }

    private void checkNotReleased() {
        if (this.state == 2) {
            throw new IllegalStateException("gazeTracker Released!!");
        }
    }


    /**
     * The tracking flag can become true only when native is ready. Otherwise it is forced to
     * false.
     */
    private void setTrackingActive(boolean active) {
        // The camera calls this on its own thread while release() may null the wrapper.
        NativeWrapper wrapper = nativeWrapper;
        if (wrapper == null || !wrapper.isInitialized()) {
            this.tracking = false;
            return;
        }

        this.tracking = active;
        wrapper.setTrackingStatus(active);
    }

    /**
     * Identifies whether the Gaze is currently tracking.
     *
     * @return Identifies whether the Gaze is currently tracking.
     */
    public boolean isTracking() {
        this.checkNotReleased();
        return this.tracking;
    }

    /**
     * Start gaze tracking.
     */
    public void startTracking() {
        this.checkNotReleased();
        // tracking is set only when the camera reports it opened (onOpened), so a second call made
        // before that opens the camera again.
        if (this.tracking) {
            return;
        }
        this.cameraContainer.openCamera(CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Stop gaze tracking.
     */
    public void stopTracking() {
        this.checkNotReleased();
        // if calibration is in progress when stop tracking then cancel calibration process
        if (this.isCalibrating()) {
            this.calibrationState = 0;
        }
        this.stopCalibration();

        if (this.tracking == false) {
            return;
        }

        if (this.cameraContainer != null) {
            this.cameraContainer.closeCamera(false);
        }
    }

    /**
     * Set processing FPS.
     *
     * @param fps must be >0 && <=30
     */
    public boolean setTrackingFPS(int fps) {
        this.checkNotReleased();
        if (!this.isReady()) {
            return false;
        }

        // Only 1 to 30 inclusive is forwarded; 0, negatives and values above 31 return false.
        if (fps <= 0 || fps > 30) {
            return false;
        }

        return nativeWrapper.setTrackingFps(fps);
    }

    /**
     * States 1, 2 and 3 count as calibrating. Only state 0 is idle.
     */
    public synchronized boolean isCalibrating() {
        this.checkNotReleased();
        return
                this.calibrationState == 1
                        || this.calibrationState == 2
                        || this.calibrationState == 3;
    }

    /**
     * Choose region for calibration process.
     *
     * @param x      x position of left-top corner
     * @param y      y position of left-top corner
     * @param width  width of calibration area
     * @param height height of calibration area
     */
    public boolean setCalibrationRegion(float x, float y, float width, float height) {
        this.checkNotReleased();
        if (!isReady()) {
            return false;
        }

        return nativeWrapper.setCalibrationRegion(x, y, width, height);
    }

    /**
     * Start calibration process
     * <br/><b>Gaze</b> tracking must be started @{@link #startTracking}.
     * <br/>{@link LibGazeCallback#onCalibrationNextPoint} and then show calibration view on User screen.
     * <br/>After calibration point is shown, the View must call {@link #startCollectSamples}.
     * <br/>{@link LibGazeCallback#onCalibrationProgress} shows calibration progress.
     *
     * @param mode     set {@link CalibrationMode}
     * @param accuracy {@link CalibrationAccuracyCriteria}
     * @return return true if no error
     */
    public boolean startCalibration(CalibrationMode mode, CalibrationAccuracyCriteria accuracy) {
        this.checkNotReleased();
        if (!isReady()) {
            return false;
        }

        boolean result = false;
        // Calibration starts only while tracking. Otherwise this returns false and
        // calibrationState is left unchanged.
        if (this.tracking) {
            // The state is set before the native start so callbacks that arrive during the call
            // are not dropped. If the start fails, the state is rolled back below.
            this.calibrationState = 1;
            switch (mode) {
                case DEFAULT:
                case FIVE_POINT: {
                    result = nativeWrapper.startCalibration(accuracy.toInt());
                }
                break;
                case ONE_POINT: {
                    result = nativeWrapper.startOnePointCalibration(accuracy.toInt());
                }
                break;
                case SIX_POINT: {
                    result = nativeWrapper.startSixPointCalibration(accuracy.toInt());
                }
                break;
                // Any mode not matched above leaves result false, so the state is reset to 0.
                default: {
                    break;
                }

            }

            if (result == false) {
                this.calibrationState = 0;
            }
        }
        return result;
    }

    public boolean startCalibration(CalibrationMode mode) {
        return this.startCalibration(mode, CalibrationAccuracyCriteria.DEFAULT);
    }

    public boolean startCalibration(CalibrationAccuracyCriteria accuracy) {
        return this.startCalibration(CalibrationMode.DEFAULT, accuracy);
    }

    public boolean startCalibration() {
        return this.startCalibration(CalibrationMode.DEFAULT);
    }

    /**
     * Start collecting samples for Calibration Point User has to call {@link #startCollectSamples} after {@link #startCalibration} in order to start calibration process.
     * <br/>{@link LibGazeCallback#onCalibrationProgress} provides user with callback on calibration process progress.
     * <br/>After calibration progress returns 1.0 user has to call this method for the next point {@link #startCollectSamples}.
     * <p>
     * Only works after {@link LibGazeCallback#onCalibrationNextPoint} was received.
     *
     * @return true if no error
     * @see LibGazeCallback#onCalibrationProgress
     * @see LibGazeCallback#onCalibrationNextPoint
     */
    public boolean startCollectSamples() {
        this.checkNotReleased();
        if (!isReady()) {
            return false;
        }

        if (!this.tracking) {
            return false;
        }

        // Sample collection starts only from state 2, which onCalibrationProcess sets when a point
        // finishes. Any other state returns false.
        if (this.calibrationState == 2) {
            this.calibrationState = 3;
            boolean result = nativeWrapper.startCollectSamples();
            if (result == false) {
                this.calibrationState = 2;
            }
            return result;
        }

        return false;
    }

    /**
     * Stop calibration process.
     */
    public void stopCalibration() {
        this.checkNotReleased();
        if (!isReady()) {
            return;
        }

        this.calibrationState = 0;
        nativeWrapper.stopCalibration();
    }

    /**
     * Set calibration data
     *
     * @return true if no error
     */
    public boolean setCalibrationData(double[] data) {
        this.checkNotReleased();
        if (!isReady()) {
            return false;
        }

        // Calibration data cannot be replaced while a calibration is running.
        if (isCalibrating()) {
            return false;
        }

        return nativeWrapper.setCalibrationData(data);
    }

    /**
     * Switch between fast and normal calibration.
     *
     * @return true if no error
     */
    public boolean setFastCalibration(boolean value) {
        this.checkNotReleased();
        if (!isReady()) {
            return false;
        }

        // true passes option 8 to native and false passes option 16.
        if (value) {
            return nativeWrapper.setCalibrationOption(8);
        }
        return nativeWrapper.setCalibrationOption(16);
    }


    /**
     * Set {@link LibGazeCallback} for processing incoming gaze results.
     */
    public void setGazeCallback(LibGazeCallback gazeCallback) {
        this.checkNotReleased();
        this.gazeCallback = gazeCallback;
    }

    /**
     * Remove {@link LibGazeCallback}.
     */
    public void removeGazeCallback() {
        this.checkNotReleased();
        this.gazeCallback = null;
    }

    /**
     * Set {@link CameraImageCallback} for processing incoming camera image results.
     */
    public void setCameraImageCallback(CameraImageCallback cameraImageCallback) {
        this.checkNotReleased();
        this.cameraImageCallback = cameraImageCallback;
    }

    public void removeCameraImageCallback() {
        this.checkNotReleased();
        this.cameraImageCallback = null;
    }

    /**
     * Set {@link CameraStatusCallback}
     */
    public void setCameraStatusCallback(CameraStatusCallback cameraStatusCallback) {
        this.checkNotReleased();
        this.cameraStatusCallback = cameraStatusCallback;
    }

    /**
     * Remove {@link CameraStatusCallback}
     */
    public void removeCameraStateCallback() {
        this.checkNotReleased();
        this.cameraStatusCallback = null;
    }

    public void removeCallbacks() {
        this.checkNotReleased();
        removeGazeCallback();
        removeCameraImageCallback();
        removeCameraStateCallback();
    }

    /**
     * set camera preview after getting {@link TextureView}.
     *
     * @param previewTextureView {@link TextureView} to show camera preview
     */
    public boolean setCameraPreview(TextureView previewTextureView) {
        this.checkNotReleased();
        if (cameraContainer != null) {
            cameraContainer.setPreview(previewTextureView);
            // The preview is forwarded even when it is null, but only a non-null view reports
            // success.
            return previewTextureView != null;
        }
        return false;
    }

    /**
     * remove camera preview from the screen.
     */
    public void removeCameraPreview() {
        this.checkNotReleased();
        if (cameraContainer != null) {
            cameraContainer.removePreview();
        }
    }


    LibGazeCallback gazeCallback;
    private CameraImageCallback cameraImageCallback;
    private CameraStatusCallback cameraStatusCallback;

    private int state = 0; // 0: alive, 1: destroying, 2: destroyed

    private boolean tracking = false;
    // 0: off, 1: in progress, 2: waiting for sample collection, 3: collecting samples
    int calibrationState = 0;


    private Context context;


    private NativeWrapper nativeWrapper;


    private CameraContainer cameraContainer;

    Handler gazeHandler = null;
    private HandlerThread gazeThread;
    private HandlerThread calibrationThread;

    /**
     * Fair lock, so waiting release() callers acquire it in arrival order. processFrame holds it
     * while native processes a frame.
     */
    private ReentrantLock lock = new ReentrantLock(true);

    /**
     * These are dispatch latency statistics for gaze results: the time between the JNI callback
     * and the run on the gaze thread. They reset when the camera opens and are logged when it
     * closes.
     */
    long totalDuration = 0;
    long durationCount = 0;
    long maxDuration = 0;


    private LibGazeJNICallback jniCallback = new JniCallbackBridge(this);
    /**
     * Gaze results timestamped earlier than this value are discarded in onGaze.
     */
    long faceMissingSince = 0;

    /**
     * Forwards native callbacks to {@link #gazeCallback}; gaze results are posted to the gaze thread.
     */
    static class JniCallbackBridge implements LibGazeJNICallback {
        final Gaze gaze;

        JniCallbackBridge(Gaze gaze) {
            this.gaze = gaze;
        }

        // this is where we receive gaze flow
        @Override
        public void onGaze(long timestamp, float headPosX, float headPosY, float pointX, float pointY, float[] facePoints, long frameTimestamp, float rawX, float rawY, int eyeMovementState) {
            // This drops results older than faceMissingSince. For example, with faceMissingSince
            // at 5000 a result at time 4990 is skipped, while one at 5000 passes.
            if (this.gaze.faceMissingSince > timestamp) {
                GazeLog.logWarning(TAG, "skip onGaze faceMissing");
                return;
            }

            long callbackTime = System.currentTimeMillis();

            // The result is delivered on GazeThread, not the native thread. callbackTime lets the
            // task measure how long it waited in the queue.
            this.gaze.gazeHandler.post(new GazeDispatchTask(this, callbackTime, timestamp, headPosX, headPosY, pointX, pointY, facePoints, frameTimestamp, rawX, rawY, eyeMovementState));
        }

        /**
         * Snapshot of one native gaze result. The facePoints array is kept by reference, not copied.
         */
        static class GazeDispatchTask implements Runnable {
            final JniCallbackBridge bridge;
            final long startTime;
            final long timestamp;
            final float headPosX;
            final float headPosY;
            final float pointX;
            final float pointY;
            final float[] facePoints;
            final long frameTimestamp;
            final float rawX;
            final float rawY;
            final int eyeMovementState;
            GazeDispatchTask(JniCallbackBridge bridge, long startTime, long timestamp, float headPosX, float headPosY, float pointX, float pointY, float[] facePoints, long frameTimestamp,
                             float rawX, float rawY, int eyeMovementState) {
                this.bridge = bridge;
                this.startTime = startTime;
                this.timestamp = timestamp;
                this.headPosX = headPosX;
                this.headPosY = headPosY;
                this.pointX = pointX;
                this.pointY = pointY;
                this.facePoints = facePoints;
                this.frameTimestamp = frameTimestamp;
                this.rawX = rawX;
                this.rawY = rawY;
                this.eyeMovementState = eyeMovementState;
            }

            @Override
            public void run() {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // The average is totalDuration / durationCount. For example, 90 ms over 3 results
                // gives 30.0, and the largest single wait is kept as the max.
                if (bridge.gaze.maxDuration == 0 || bridge.gaze.maxDuration < duration) {
                    bridge.gaze.maxDuration = duration;
                }
                bridge.gaze.totalDuration += duration;
                ++bridge.gaze.durationCount;

                bridge.gaze.dispatchGaze(timestamp, headPosX, headPosY, pointX, pointY, facePoints, frameTimestamp, rawX, rawY, eyeMovementState);
            }
        }

        @Override
        public void onCalibrationProcess(float percent, float x, float y) {
            // Progress that arrives after calibration was stopped or cancelled (state 0) is
            // ignored.
            if (this.gaze.calibrationState == 0) {
                return;
            }

            // Exactly 1.0 marks a finished point. The state moves to 2 so startCollectSamples is
            // allowed for the next point.
            if (percent == 1.0f) {
                this.gaze.calibrationState = 2;    // collecting samples -> waiting for the next point
                // A coordinate of -1000 means no next-point callback is sent, but the state has
                // already moved to 2.
                if (x == CALIBRATION_POINT_NONE || y == CALIBRATION_POINT_NONE) {
                    return;
                }
                if (this.gaze.gazeCallback != null) {
                    this.gaze.gazeCallback.onCalibrationNextPoint(x, y);
                }
                return;
            }
            if (this.gaze.gazeCallback != null) {
                this.gaze.gazeCallback.onCalibrationProgress(percent);
            }
        }

        @Override
        public void onCalibrationFinished(double[] calibrationData) {
            this.gaze.calibrationState = 0;

            // The callback receives its own copy, so changes it makes do not reach the native
            // buffer. A null array throws here.
            double[] copyData = new double[calibrationData.length];
            System.arraycopy(calibrationData, 0, copyData, 0, calibrationData.length);
            if (this.gaze.gazeCallback != null) {
                this.gaze.gazeCallback.onCalibrationFinished(copyData);
            }
        }

    }

    final void dispatchGaze(long timestamp, float headPosX, float headPosY, float pointX, float pointY, float[] facePoints, long frameTimestamp, float rawX, float rawY, int eyeMovementState) {
        if (this.gazeCallback != null) {
            this.gazeCallback.onGaze(timestamp, headPosX, headPosY, pointX, pointY, facePoints, frameTimestamp, rawX, rawY, eyeMovementState);
        }
    }

    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onFrame(long timestamp, CameraFrame frame) {
            // Frames are dropped until the camera has opened with native ready, and again after
            // the instance starts releasing.
            if (tracking == false || !isReady()) {
                return;
            }



            // The image callback sees the frame before it is handed to native processing.
            if (cameraImageCallback != null) {
                cameraImageCallback.onImage(timestamp, frame.getData());
            }

            processFrame(timestamp, frame.getData(), frame.getWidth(), frame.getHeight(), frame.getRotation());
        }

        @Override
        public void onOpened() {
            GazeLog.logInfo(TAG, "cameraStatusCallback onCameraOpen");
            // This is the only place tracking becomes true, so startTracking takes effect only
            // once the camera confirms it opened.
            setTrackingActive(true);
            if (cameraStatusCallback != null) {
                cameraStatusCallback.onCameraOpen();
            }

            durationCount = 0;
            totalDuration = 0;
            maxDuration = 0;
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onClosed() {
            GazeLog.logInfo(TAG, "cameraStatusCallback onClosed");
            setTrackingActive(false);
            if (cameraStatusCallback != null) {
                cameraStatusCallback.onCameraClose();
            }

            if (durationCount > 0) {
                // Float division keeps the fraction, so 7 ms over 2 results logs 3.5.
                GazeLog.logInfo(TAG, "chk threading avg duration " + ((float)totalDuration / durationCount)  + ", max " + (maxDuration));
            }
        }

        @Override
        public void onError(int code) {
            GazeLog.logInfo(TAG, "cameraStatusCallback onError " + code);
            setTrackingActive(false);
            if (cameraStatusCallback != null) {
                cameraStatusCallback.onCameraError();
            }

            if (durationCount > 0) {
                GazeLog.logInfo(TAG, "chk threading avg duration " + ((float)totalDuration / durationCount)  + ", max " + (maxDuration));
            }

        }

        @Override
        public void onDisconnected() {
            GazeLog.logInfo(TAG, "cameraStatusCallback onDisconnect ");
            setTrackingActive(false);
            if (cameraStatusCallback != null) {
                cameraStatusCallback.onCameraDisconnect();
            }

            if (durationCount > 0) {
                GazeLog.logInfo(TAG, "chk threading avg duration " + ((float)totalDuration / durationCount)  + ", max " + (maxDuration));
            }

        }
    };



}
