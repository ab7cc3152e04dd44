/*
 * Drives one Android Camera2 camera so that it streams YUV_420_888 frames to a listener, and
 * optionally to a TextureView preview. Construction starts two handler threads: the camera thread
 * runs the image and capture callbacks, and the life thread runs device, session and display
 * callbacks and session retries. It also reads the display rotation, picks a camera and builds the
 * ImageReader. openCamera moves the state from closed to opening, and onOpened rebuilds the reader
 * and starts a repeating preview request; each frame reaches the listener with a millisecond
 * timestamp and the display orientation. A plain close returns the state to closed, while a kill
 * closes the reader and session and stops both threads for good.
 */
package camp.visual.libgaze.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import camp.visual.libgaze.GazeLog;
import camp.visual.libgaze.frame.CameraFrame;
import camp.visual.libgaze.image.ImageFrame;
import camp.visual.libgaze.image.jni.NativeImageConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * simple controller.
 */

public class CameraContainer {
  private static final String TAG = "CameraContainer";

  // container status.
  private static final int STATE_CLOSED = 0;
  private static final int STATE_OPENING = 1;
  private static final int STATE_OPENED = 2;
  private static final int STATE_CLOSING = 3;
  /**
   * STATE_KILLING is terminal: openCamera only starts from STATE_CLOSED, and onClosed never leaves
   * this state, so a killed container cannot be reopened.
   */
  private static final int STATE_KILLING = 4;

  /**
   * Transitions: openCamera sets CLOSED to OPENING, onOpened sets OPENED, closeCamera sets CLOSING
   * or KILLING, and onClosed sets CLOSED unless killing; failed opens go back to CLOSED.
   */
  private int state = STATE_CLOSED;

  // session status.
  private static final int STAGE_SESSION_CLOSED = 0;
  /**
   * CONFIGURING lasts from the start of createCaptureSession until onConfigured or
   * onConfigureFailed, so STAGE_SESSION_CLOSED means no configuration is pending, not that no
   * session exists.
   */
  private static final int STAGE_SESSION_CONFIGURING = 1;

  private int sessionState = STAGE_SESSION_CLOSED;

  // Android Camera API 2 instances.
  private CameraManager cameraManager;
  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private ImageReader imageReader;
  private DisplayManager displayManager;
  private WindowManager windowManager;

  /**
   * One permit guards opening. openCamera takes it before the open request, and onOpened, a failed
   * request, or onDisconnected and onError of an open that has not finished hand it back.
   * closeCamera takes and returns it around the device close, so the close waits for a pending open
   * to finish.
   */
  private Semaphore cameraLock = new Semaphore(1);

  /**
   * cameraHandler delivers images and capture results; lifeHandler delivers device and session
   * state callbacks, display changes and the 100 ms session retries. Both are set up in initialize
   * and nulled by stopThreads.
   */
  private Handler cameraHandler;
  private HandlerThread cameraThread = new HandlerThread("CameraThread");
  private Handler lifeHandler;
  private HandlerThread lifeThread = new HandlerThread("CameraLifeThread");

  private TextureView preview;
  private CameraListener callback;

  private String cameraId;
  /**
   * Replaced by the lensFacing argument of openCamera before selectCamera runs; the constructor's
   * first selection uses this front-facing default.
   */
  private int facing = CameraCharacteristics.LENS_FACING_FRONT;
  /**
   * Used as both ends of the auto-exposure target FPS range, so 30 asks for a fixed 30-30 range.
   */
  private int frameRate = 30;
  private boolean noPreview;

  /**
   * Requested frame size: setCameraParameters keeps it only when the camera lists exactly this
   * YUV_420_888 size, and otherwise resets both fields to 640x480.
   */
  private int previewWidth = 640;
  private int previewHeight = 480;
  private Size previewSize = new Size(previewWidth, previewHeight);

  /**
   * Set when an open starts and used only to log how long the open and session setup took.
   */
  private long openStartTime = 0;

  // sensor and display info.
  private int displayOrientation = 0; // {0, 1, 2, 3} = {0, 90, 180, 270} degree.
  /**
   * Overwritten from the camera characteristics by setCameraParameters, with an adjustment on
   * displays that are wider than tall in their natural orientation.
   */
  private int sensorOrientation = 270; // {0, 90, 180, 270} degree.
  private Rect activeArray;
  /**
   * Both this and focalLength are filled by setCameraParameters and reported through
   * getCameraParameters.
   */
  private SizeF physicalSize = new SizeF(0, 0);
  private float focalLength = 0;

  private NativeImageConverter converter;

  /**
   * A null preview makes the container deliver frames only. The camera is not opened here;
   * openCamera must be called.
   */
  @RequiresPermission(Manifest.permission.CAMERA)
  public CameraContainer(Context context, TextureView preview) {
    GazeLog.logVerbose(TAG, "life cycle CameraContainer(Context, CameraPreview)" + this);
    initialize(context);

    if (preview != null) {
      noPreview = false;
      this.preview = preview;
    } else {
      noPreview = true;
    }
  }

  @RequiresPermission(Manifest.permission.CAMERA)
  public CameraContainer(Context context) {
    GazeLog.logVerbose(TAG, "life cycle CameraContainer(Context) " + this);
    initialize(context);
    noPreview = true;
  }

  /**
   * The order matters: the managers must exist before updateOrientation and selectCamera use them,
   * and cameraHandler must exist before setCameraParameters registers the image listener on it.
   * The state is still CLOSED here, so the ImageReader is created. If no camera matches, cameraId
   * stays null and setCameraParameters returns false without a reader.
   */
  private void initialize(Context context) {
    GazeLog.logVerbose(TAG, "life cycle init");
    converter = new NativeImageConverter();
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

    cameraThread.start();
    cameraHandler = new Handler(cameraThread.getLooper());
    lifeThread.start();
    lifeHandler = new Handler(lifeThread.getLooper());
    displayManager.registerDisplayListener(displayListener, lifeHandler);

    updateOrientation();
    selectCamera();
    setCameraParameters();
  }

  /**
   * Acts only in STATE_KILLING. It is reached from closeCamera when no camera is open, and from
   * onClosed after a kill. The reader closes before the session, and stopping the threads comes
   * last.
   */
  private void closeSessionAndReader() {
    GazeLog.logVerbose(TAG, "life cycle closeSessionAndReader");
    if (state == STATE_KILLING) {
      if (imageReader != null) {
        imageReader.close();
        imageReader = null;
        GazeLog.logInfo(TAG, "close imageReader");
      }

      if (captureSession != null) {
        captureSession.close();
        captureSession = null;
        GazeLog.logInfo(TAG, "close session");
      }
      stopThreads();
    }
  }

  private void clearReferences() {
    cameraManager = null;
    displayManager = null;
    preview = null;
    windowManager = null;
  }

  private void stopThreads() {
    // A kill comes here, and so can the onClosed that follows it on the life thread: the first
    // call stops the threads, and the life thread does not wait for itself to end.
    HandlerThread life = lifeThread;
    HandlerThread camera = cameraThread;
    // A null lifeThread means an earlier call already stopped both threads.
    if (life == null) {
      return;
    }
    lifeThread = null;
    lifeHandler = null;

    cameraThread = null;
    cameraHandler = null;
    // quitSafely lets messages that are already due run, then ends each looper, so a join returns
    // once that last work is done.
    life.quitSafely();
    camera.quitSafely();

    try {
      if (Thread.currentThread() != life) {
        life.join();
      }
      camera.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on lifeHandler. Only a change recomputes displayOrientation, which later frames carry;
   * the preview transform is not redone here.
   */
  private DisplayManager.DisplayListener displayListener =
          new DisplayManager.DisplayListener() {

            @Override
            public void onDisplayAdded(int displayId) {
              GazeLog.logVerbose(TAG, "display added " + Thread.currentThread().getName());
            }

            @Override
            public void onDisplayRemoved(int displayId) {
              GazeLog.logVerbose(TAG, "display removed " + Thread.currentThread().getName());
            }

            @Override
            public void onDisplayChanged(int displayId) {
              GazeLog.logVerbose(TAG, "life cycle display changed " + noPreview);
              updateOrientation();
            }
          };

  /**
   * Maps the rotation and whether the current display size is wider than tall to a code from 0 to
   * 3. For example, ROTATION_90 at 2400x1080 gives 2, and ROTATION_0 at 1080x2400 gives 0. The
   * four branches cover every case for the four rotation values, so the last else runs only for a
   * rotation outside them.
   */
  private void updateOrientation() {

    Display display = windowManager.getDefaultDisplay();
    int rotation = display.getRotation();
    Point size = new Point();
    display.getSize(size);

    GazeLog.logVerbose(TAG, "chk orientation displaySize: "
            + size.x + "x" + size.y + ", rotation: " + rotation);

    if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
            size.x > size.y) {
      // 가로모드
      if (rotation == Surface.ROTATION_0) {
        // ROTATION_0 while wider than tall means the display is landscape in its natural
        // orientation.
        displayOrientation = 2; // 180
      } else {
        displayOrientation = 3; // 270
      }
    } else if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
            size.x <= size.y) {
      // 세로모드
      if (rotation == Surface.ROTATION_0) {
        displayOrientation = 0; // 0
      } else {
        displayOrientation = 1; // 90
      }
    } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            size.x > size.y) {
      // 가로모드, 뒤집기 가능
      if (rotation == Surface.ROTATION_90) {
        displayOrientation = 2; // 180
      } else {
        displayOrientation = 3; // 270 or hidden
      }
    } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            size.x <= size.y) {
      // 세로모드, 뒤집기 가능
      if (rotation == Surface.ROTATION_90) {
        displayOrientation = 1; // 90
      } else {
        displayOrientation = 0; // 0 or hidden
      }
    } else {
      displayOrientation = 1;
    }
  }

  // Camera2 API processes
  private boolean selectCamera() {
    // Returns true only after storing an id; a failed search leaves the previous cameraId in
    // place. It returns false after destroy, because cameraManager is null.
    if (cameraManager == null) {
      return false;
    }

    // The field is copied because the loop's local facing shadows it.
    int lensFacing = facing;

    // choose a supported camera with the requested facing.
    try {
      String selectedCameraId = null;
      GazeLog.logInfo(TAG, "cameraIdList size: " + cameraManager.getCameraIdList().length);

      for (String cameraId : cameraManager.getCameraIdList()) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

        if (facing == null) {
          GazeLog.logError(TAG, "checking CameraId " + cameraId + ", facing is null, find face " + lensFacing);
          continue;
        }
        GazeLog.logError(TAG, "checking CameraId " + cameraId + ", facing " + facing + ", find face " + lensFacing);
        // skip not target
        if (facing != lensFacing) {
          continue;
        }

        // check available capabilities.
        int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        // A matching camera with no capability list ends the whole search with false, without
        // trying later ids.
        if (caps == null) {
          return false;
        }

        // skip depth output cameras
        boolean isDepthCamera =
                Arrays.stream(caps)
                        .anyMatch(
                                f ->
                                        f
                                                == CameraCharacteristics
                                                .REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT);

        // A depth-output camera falls through without being selected, and the loop moves on to the
        // next id.
        if (!isDepthCamera) {
          StreamConfigurationMap map =
                  characteristics.get(
                          CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

          // skip cameras without a stream configuration map.
          if (map == null) {
            GazeLog.logWarning(TAG, "ignore CameraId " + cameraId +", facing " + facing);
            continue;
          }

          // Log available sizes.
          Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
          // A non-null size list, even an empty one, is enough for the camera to be chosen.
          if (sizes != null) {
            GazeLog.logInfo(TAG, "CameraId " + cameraId +", facing " + facing
                    + ", support size count: " + sizes.length);
            for (Size s : sizes) {
              GazeLog.logInfo(TAG, "CameraId " + cameraId +", facing " + facing + ", support size: " + s);
            }
          } else {
            GazeLog.logDebug(TAG, "CameraId " + cameraId +", facing " + facing + ", supported size not exits");
            continue;
          }

          // Set status if all previous conditions are passed.
          selectedCameraId = cameraId;
          GazeLog.logInfo(TAG, "select CameraId " + cameraId +", facing " + facing);
          break;
        }
      }

      if (selectedCameraId != null) {
        cameraId = selectedCameraId;
      } else {
        return false;
      }
    } catch (CameraAccessException e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  // Configure preview size, image reader and sensor info of the selected camera.
  private boolean setCameraParameters() {
    GazeLog.logVerbose(TAG, "life cycle setCameraParameter");
    // Needs both a camera manager, which is null after destroy, and a selected cameraId; otherwise
    // nothing changes and false is returned.
    if (cameraManager != null && cameraId != null) {
      try {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

        StreamConfigurationMap map =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (map == null) {
          return false;
        }

        Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);

        boolean useDefaultSize = true;

        // Reset on every call, so a size picked earlier does not survive unless it is found again.
        // For example, a request for 1280x720 keeps 1280x720 only if the camera lists it. The
        // default 640x480 itself is not checked against the list.
        previewSize = new Size(640, 480);

        if (previewWidth != 640 || previewHeight != 480) {
          // The loop does not stop at a match; it goes on so that every listed size is logged.
          for (Size s : sizes)
          {
            if (s.getWidth() == previewWidth && s.getHeight() == previewHeight) {
              previewSize = new Size(s.getWidth(), s.getHeight());
              useDefaultSize = false;
            }
            GazeLog.logVerbose(TAG, "YUV_420_888 : " + s.getWidth() + ", " + s.getHeight());
          }
        }

        if (useDefaultSize) {
          GazeLog.logDebug(TAG, "set default preview size 640x480");
          previewWidth = 640;
          previewHeight = 480;
        }

        // Sensor active array size.
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        GazeLog.logVerbose(TAG, "YUV_420_888 : " + activeArray.width() + ", " + activeArray.height());

        // ImageReader holds up to two frames; its onImageAvailableListener will be triggered. A new
        // one replaces and closes the previous one, and none is made once the container is killed.
        if (state != STATE_KILLING) {
          if (imageReader != null) {
            imageReader.close();
          }
          imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
          imageReader.setOnImageAvailableListener(imageListener, cameraHandler);
        }

        // The characteristic is an Integer that unboxes into the int field.
        this.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        GazeLog.logInfo(TAG, "sensorOrientation " + this.sensorOrientation);

        // isNaturalPortrait is true when the display is wider than tall in its natural
        // orientation. Then a sensor orientation of 0 becomes -90 and then 270, while 90, 180 and
        // 270 pass through unchanged.
        boolean isNaturalPortrait = isNaturalPortrait();
        if (isNaturalPortrait) {
          if (this.sensorOrientation == 0) {
            this.sensorOrientation -= 90;
          }

          if (this.sensorOrientation < 0) {
            this.sensorOrientation += 360;
          }
        }

        GazeLog.logInfo(TAG, "sensorOrientation2 "
                + this.sensorOrientation + ", " + isNaturalPortrait);

        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        GazeLog.logVerbose(TAG, "Sensor Size : " + physicalSize);

        // pick the shortest focal length.
        float minFocalLength = 0;
        // The first length seeds the minimum through the zero check, and each smaller one replaces
        // it. For example, {4.2, 3.5} gives 3.5, and an empty array leaves focalLength at 0.
        for (float length : focalLengths) {
          if (minFocalLength == 0 || minFocalLength > length) {
            minFocalLength = length;
          }
          GazeLog.logVerbose(TAG, "Focal Length check : " + focalLength);
        }
        focalLength = minFocalLength;
        GazeLog.logVerbose(TAG, "Focal Length selected : " + focalLength);

      } catch (CameraAccessException e) {
        e.printStackTrace();
        return false;
      }
    } else {
      return false;
    }

    return true;
  }

  // Start a capture session targeting the preview surface and the image reader.
  private void createCaptureSession() {
    // Runs only when the camera is OPENED and no configuration is pending. If one is pending, it
    // re-posts itself to the life thread every 100 ms until that one ends. In any other state it
    // returns silently.
    GazeLog.logInfo(TAG, "createCameraCaptureSession " + Thread.currentThread().getName());

    try {
      if (state != STATE_OPENED || sessionState != STAGE_SESSION_CLOSED) {
        if (state == STATE_OPENED && sessionState == STAGE_SESSION_CONFIGURING) {

          GazeLog.logWarning(TAG, "session block");
          lifeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              createCaptureSession();
            }
          }, 100);
        }
        return;
      }

      // Set before the asynchronous call, so a second call made meanwhile takes the retry path
      // instead of starting another session.
      sessionState = STAGE_SESSION_CONFIGURING;

      Surface previewSurface = null;
      if (!noPreview) {
        SurfaceTexture texture;
        // The TextureView is used only once its SurfaceTexture exists; otherwise this session
        // streams to the ImageReader alone, until setPreview or removePreview builds a new one.
        if (preview.isAvailable()) {
          texture = preview.getSurfaceTexture();
          // The buffer takes the reader's size, so the preview and the delivered frames share one
          // resolution, and configureTransform then fits that buffer to the view.
          texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
          previewSurface = new Surface(texture);
          configureTransform(preview.getWidth(), preview.getHeight());
        } else {
          GazeLog.logDebug(TAG, "surface unavailable");
        }
      }

      // Configure camera capture settings.
      final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

      List<Surface> targets = new ArrayList<>();

      if (previewSurface != null) {
        builder.addTarget(previewSurface);
        targets.add(previewSurface);
      }

      // The reader is always a target, so setCameraParameters must have created it; onOpened calls
      // that just before.
      builder.addTarget(imageReader.getSurface());
      targets.add(imageReader.getSurface());

      // Start CameraCaptureSession.
      cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
          super.onReady(session);
        }

        @Override
        public void onActive(@NonNull CameraCaptureSession session) {
          super.onActive(session);
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
          super.onClosed(session);
          GazeLog.logInfo(TAG, "session onClosed " + session);
        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
          GazeLog.logInfo(TAG, "session onConfigured " + session);
          // A session that finishes after a close has begun is dropped; sessionState stays
          // CONFIGURING until the device's onClosed resets it.
          if (state != STATE_OPENED) {
            GazeLog.logWarning(TAG, "session configure ignored. camera is closed");
            return;
          }
          captureSession = session;
          try {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(frameRate, frameRate));

            // Repeatedly override capture requests until an abort method is called.
            // Capture results are already processed from ImageReader set with above "setOnImageAvailable" method.
            captureSession.setRepeatingRequest(builder.build(), captureCallback, cameraHandler);
            // Clearing the flag once the repeating request runs lets a later createCaptureSession,
            // for example from setPreview, go ahead.
            sessionState = STAGE_SESSION_CLOSED;

            if (callback != null) {
              callback.onStarted();
            }
            GazeLog.logInfo(TAG, "life cycle CaptureSession success " + (System.currentTimeMillis() - openStartTime));
          } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            sessionState = STAGE_SESSION_CLOSED;
          }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
          GazeLog.logWarning(TAG, "session onConfiguredFailed");
          // The failed session is not kept, and the flag is cleared so a later createSession can
          // try again.
          captureSession = null;

          sessionState = STAGE_SESSION_CLOSED;
        }
      }, lifeHandler);
    } catch (CameraAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clock state of adjustTimestamp. It is touched only from the image listener on the camera
   * thread.
   */
  private long lastRawTimestamp = 0;
  private long adjustedTimestamp = 0;
  /**
   * Runs on cameraHandler. The image is closed in finally even if the conversion or the listener
   * throws, because the reader holds only two images and would otherwise stop delivering.
   * Exceptions are logged and swallowed, so one bad frame does not stop the stream.
   */
  private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      Image image = reader.acquireNextImage();
      // Read before the conversion, so the timestamp belongs to the acquired image whatever
      // happens later.
      long rawTimestamp = image.getTimestamp();
      try {
        long s = System.currentTimeMillis();
        ImageFrame frame = ImageFrame.fromImage(image);
        long e = System.currentTimeMillis();
        GazeLog.logInfo(TAG, "nv21 converting " + (e - s) + ", " + frame.describe());

        if (callback != null) {
          callback.onFrame(adjustTimestamp(rawTimestamp), new CameraFrame(frame, displayOrientation));
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        image.close();
      }
    }
  };

  // Maps sensor timestamps (ns) to wall-clock milliseconds,
  // resyncing with the system clock after a gap of one second or more.
  private long adjustTimestamp(long timestamp) {
    // Worked example: if the previous raw value was 0 and a frame arrives at 5,000,000,000 ns, the
    // interval is at least 1e9, so the clock resyncs to the current wall time in ns. A next frame
    // at 5,033,000,000 adds 33,000,000 ns, which returns 33 ms later. A raw value that goes
    // backward takes the else branch and moves the result back.
    long interval = timestamp - lastRawTimestamp;

    if (interval >= 1000 * 1000 * 1000) {
      adjustedTimestamp = System.currentTimeMillis() * 1000 * 1000;
    } else {
      adjustedTimestamp += interval;
    }
    lastRawTimestamp = timestamp;

    return adjustedTimestamp / (1000 * 1000);
  }

  /**
   * Passed to openCamera with lifeHandler, so every callback here runs on the life thread.
   */
  private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

    // Set by onDisconnected and onError, because their camera.close() brings an onClosed; that one
    // is not passed on to the listener, and the flag is cleared there.
    private boolean ignoreClosed = false;

    // The device and OPENED state are stored before the listener hears about the open. The permit
    // is then released so a waiting closeCamera can go on, and the reader is rebuilt before the
    // session that targets it is started.
    @Override
    public void onOpened(@NonNull CameraDevice camera) {
      long opened = System.currentTimeMillis();
      long duration = opened - openStartTime;
      GazeLog.logInfo(TAG, "life cycle onOpened "+ Thread.currentThread().getName() + ": duration " + duration);

      cameraDevice = camera;
      state = STATE_OPENED;

      if (callback != null) {
        callback.onOpened();
      }

      cameraLock.release();

      setCameraParameters();
      createCaptureSession();
    }

    // After a kill, it waits 50 ms on the life thread, then tears down the reader, the session and
    // the threads; that is why stopThreads does not join the life thread from itself. Any other
    // close returns to STATE_CLOSED and can be reopened.
    @Override
    public void onClosed(@NonNull CameraDevice camera) {

      if (state == STATE_KILLING) {
        try {
          Thread.sleep(50);

          closeSessionAndReader();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } else {
        state = STATE_CLOSED;
      }

      // Clears any configuration that was pending, including one whose onConfigured was dropped
      // because the camera was closing.
      sessionState = STAGE_SESSION_CLOSED;

      if (callback != null) {
        if (!ignoreClosed) {
          callback.onClosed();
        } else {
          ignoreClosed = false;
        }
      }
      GazeLog.logInfo(TAG, "life cycle onClosed "+ Thread.currentThread().getName());
    }

    // The device is closed and dropped here, and the listener gets onDisconnected instead of
    // onClosed.
    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
      GazeLog.logInfo(TAG, "life cycle onDisconnected "+ Thread.currentThread().getName());
      ignoreClosed = true;
      camera.close();
      cameraDevice = null;
      // Only a failed open still holds the permit here, because it never reaches onOpened.
      if (state == STATE_OPENING) {
        cameraLock.release();
      }
      if (callback != null) {
        callback.onDisconnected();
      }
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
      GazeLog.logDebug(TAG, "life cycle onError " + error);
      ignoreClosed = true;
      camera.close();
      cameraDevice = null;
      if (state == STATE_OPENING) {
        cameraLock.release();
      }

      if (callback != null) {
        callback.onError(error);
      }

      // The switch only logs; any other error code is passed to the listener without a log line.
      switch (error) {
        case ERROR_CAMERA_IN_USE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_IN_USE\n"
                  + "The camera device is in use already.");
          break;

        case ERROR_MAX_CAMERAS_IN_USE:
          Log.e(TAG,
                  "android.hardware.camera2.CameraDevice.StateCallback#ERROR_MAX_CAMERAS_IN_USE\n"
                          + "The camera device could not be opened because "
                          + "there are too many other open camera devices.");
          break;

        case ERROR_CAMERA_DISABLED:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_DISABLED\n"
                  + "The camera device could not be opened due to a device policy.");
          break;

        case ERROR_CAMERA_DEVICE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_DEVICE\n"
                  + "The camera device has encountered a fatal error.");
          break;

        case ERROR_CAMERA_SERVICE:
          Log.e(TAG, "android.hardware.camera2.CameraDevice.StateCallback#ERROR_CAMERA_SERVICE\n"
                  + "The camera service has encountered a fatal error.");
          break;
      }
    }
  };

  /**
   * Both overrides are empty; frame data comes only through imageListener on the reader.
   */
  private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
    }
  };

  /**
   * Compares the real display size, including system decorations, with the rotation to find the
   * natural shape. For example, 1920x1200 at ROTATION_0 returns true, and 1920x1200 at ROTATION_90
   * returns false.
   */
  private boolean isNaturalPortrait() {
    Display display = windowManager.getDefaultDisplay();

    DisplayMetrics metrics = new DisplayMetrics();
    display.getRealMetrics(metrics);

    int rotation = display.getRotation();
    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
      if (metrics.widthPixels > metrics.heightPixels) {
        return true;
      } else {
        return false;
      }
    } else {
      if (metrics.widthPixels > metrics.heightPixels) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Built from the current previewSize and sensor data, so it reflects the latest
   * setCameraParameters call.
   */
  public CameraParameters getCameraParameters() {
    CameraParameters intrinsic = new CameraParameters(previewSize);
    intrinsic.setSensorOrientation(sensorOrientation);
    intrinsic.setSensorSize(physicalSize);

    // fixed focal length for this model.
    String deviceModel = Build.MODEL;
    // This writes the focalLength field itself, so the fixed 3.6 stays until the next
    // setCameraParameters.
    if (deviceModel.equals("HL106")) {
      focalLength = 3.6f;
    }
    intrinsic.setFocalLength(focalLength);
    return intrinsic;
  }

  /**
   * Does nothing unless the camera is OPENED; createCaptureSession then handles a configuration
   * that is already pending.
   */
  public void createSession() {
    GazeLog.logVerbose(TAG, "life cycle createCameraSession");

    if (state == STATE_OPENED) {
      createCaptureSession();
    }
  }

  /**
   * abortCaptures discards pending and in-flight captures and clears the repeating request, so
   * frames stop while the session object is kept. A failure drops the session reference instead.
   */
  public void abortSession() {
    GazeLog.logVerbose(TAG, "life cycle abortCameraSession");

    if (state == STATE_OPENED) {
      if (captureSession != null) {
        try {
          captureSession.abortCaptures();
          if (callback != null) {
            callback.onStopped();
          }
        } catch (CameraAccessException | IllegalStateException e) {
          e.printStackTrace();
          captureSession = null;
        }
      }
    }
  }

  /**
   * In OPENED, the state is set before the device close, so onClosed on the life thread knows
   * whether to kill or just reset. The device closes asynchronously, and onClosed finishes the
   * transition. With no open camera, a kill tears everything down at once, and a plain close is
   * ignored.
   */
  public void closeCamera(boolean kill) {

    GazeLog.logVerbose(TAG, "life cycle closeCamera");
    if (state == STATE_OPENED) {

      if (kill) {
        state = STATE_KILLING;
      } else {
        state = STATE_CLOSING;
      }

      try {
        // Waits for the one permit, so the device is closed only when no open still holds it.
        cameraLock.acquire();

        if (cameraDevice != null) {
          cameraDevice.close();
          cameraDevice = null;
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        cameraLock.release();
      }
    } else if (kill) {
      state = STATE_KILLING;
      closeSessionAndReader();
    } else {
      // ignore to close
    }
  }

  /**
   * closeCamera runs first, so the state is KILLING before removePreview. Its abortSession and
   * createSession then do nothing, and its setCameraParameters builds no new reader. The
   * references and the listener are cleared after that, so later calls find null fields.
   */
  public void destroy() {
    GazeLog.logVerbose(TAG, "life cycle destroyContainer");

    displayManager.unregisterDisplayListener(displayListener);
    closeCamera(true);
    removePreview();
    clearReferences();
    clearCallback();
    converter.release();
  }

  /**
   * For ROTATION_90 and ROTATION_270, the view rect maps onto the buffer rect with width and
   * height swapped, is scaled to fill, and is rotated by 90 times (rotation - 2): -90 degrees for
   * 90 and +90 for 270. Scale example: a 640x480 buffer in a 1920x1080 view gives max(1080/480,
   * 1920/640) = 3.0. ROTATION_180 only rotates, and ROTATION_0 uses the identity.
   */
  public void configureTransform(int width, int height) {
    GazeLog.logInfo(TAG, "configurationTransform " + width + ", " + height + ": " + displayOrientation);

    if (preview == null) {
      return;
    }

    int rotation = windowManager.getDefaultDisplay().getRotation();
    GazeLog.logVerbose(TAG, "check rotation: " + rotation);

    Matrix matrix = new Matrix();
    RectF viewRect = new RectF(0, 0, width, height);
    RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
    float centerX = viewRect.centerX();
    float centerY = viewRect.centerY();

    if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
      bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
      matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
      float scale =
              Math.max(
                      (float) height / previewSize.getHeight(),
                      (float) width / previewSize.getWidth());
      matrix.postScale(scale, scale, centerX, centerY);
      matrix.postRotate(90 * (rotation - 2), centerX, centerY);
    } else if (Surface.ROTATION_180 == rotation) {
      matrix.postRotate(180, centerX, centerY);
    }

    try {
      // setTransform is posted to the view's thread, and the null check there covers a preview
      // removed in the meantime.
      preview.post(new Runnable() {
        @Override
        public void run() {
          if (preview != null) {
            preview.setTransform(matrix);
          }
        }
      });
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * The repeating request stops first; then the target changes, and the reader and session are
   * rebuilt when the camera is open. While closed, only the fields change, and onOpened uses them
   * later.
   */
  public void setPreview(TextureView preview) {
    GazeLog.logVerbose(TAG, "setCameraPreview ");
    abortSession();

    if (preview != null) {
      noPreview = false;
      this.preview = preview;
    } else {
      noPreview = true;
      this.preview = null;
    }

    setCameraParameters();
    createSession();
  }

  /**
   * Works like setPreview with a null view: the next session streams only to the ImageReader.
   */
  public void removePreview() {
    GazeLog.logVerbose(TAG, "removeCameraPreview ");
    abortSession();

    preview = null;
    noPreview = true;

    setCameraParameters();
    createSession();
  }

  /**
   * Listener calls come from more than one thread: onFrame on the camera thread, the open, close,
   * error and start events on the life thread, and onStopped on the thread that calls
   * abortSession.
   */
  public void setCallback(CameraListener callback) {
    this.callback = callback;
  }

  public void clearCallback() {
    this.callback = null;
  }

  /**
   * Starts only from STATE_CLOSED, and synchronized keeps two callers from both starting from it.
   * Only front and back facing are accepted; any other value returns to CLOSED. The result arrives
   * later through stateCallback on the life thread.
   */
  @SuppressLint("MissingPermission")
  public synchronized void openCamera(int lensFacing) {

    GazeLog.logVerbose(TAG, "openCamera");

    if (state == STATE_CLOSED) {
      state = STATE_OPENING;
      openStartTime = System.currentTimeMillis();

      // check available physical camera only.
      if (lensFacing != CameraCharacteristics.LENS_FACING_FRONT
              && lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
        state = STATE_CLOSED;
        GazeLog.logDebug(TAG, "select CameraCharacteristics.LENS_FACING_FRONT or CameraCharacteristics.LENS_FACING_BACK");
      } else {
        facing = lensFacing;

        if (selectCamera()) {
          try {
            // The permit is held from here until onOpened, or until onDisconnected or onError
            // during the open. A CameraAccessException gives it back at once and returns to
            // CLOSED.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
              throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            cameraManager.openCamera(cameraId, stateCallback, lifeHandler);
          } catch (CameraAccessException e) {
            e.printStackTrace();
            state = STATE_CLOSED;
            cameraLock.release();
          } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
          }
        } else {
          Log.e(TAG, "unusable camera2 api");
          state = STATE_CLOSED;
        }
      }
    } else {
      GazeLog.logWarning(TAG, "camera not closed");
    }
  }
}
