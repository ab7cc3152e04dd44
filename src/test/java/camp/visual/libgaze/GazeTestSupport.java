package camp.visual.libgaze;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;

import camp.visual.libgaze.callbacks.LibGazeCallback;
import camp.visual.libgaze.callbacks.jni.LibGazeJNICallback;
import camp.visual.libgaze.camera.CameraImageCallback;
import camp.visual.libgaze.camera.CameraParameters;
import camp.visual.libgaze.camera.CameraStatusCallback;
import camp.visual.libgaze.jni.NativeWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A front camera for Robolectric, a Gaze made behind the licence check, frames and a recorder of
 * what the callbacks receive.
 */
final class GazeTestSupport {

  /**
   * Test frames are 16x8, not the 640x480 the camera offers; gaze points in the tests are
   * fractions of this size.
   */
  static final int WIDTH = 16;
  static final int HEIGHT = 8;

  private GazeTestSupport() {
  }

  /** The application with CAMERA granted and one front camera streaming YUV_420_888 640x480. */
  static Application deviceWithFrontCamera() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
    // The sensor orientation reaches the native wrapper through setCameraParameters below.
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
    shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f, 3.1f});
    shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.6f, 3.4f));
    // Camera id "1" is the only camera, and it faces front.
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", characteristics);
    return app;
  }

  /**
   * What initGaze does once the licence check has passed; the check itself always refuses here.
   */
  static Gaze gazeBehindCheck(Application app, Recorder recorder) {
    Gaze gaze = ReflectionHelpers.callConstructor(Gaze.class,
            ClassParameter.from(android.content.Context.class, app), ClassParameter.from(LibGazeCallback.class, recorder));
    // A null TextureView sets up the camera without a preview.
    CameraParameters parameters = ReflectionHelpers.callInstanceMethod(gaze, "initCamera",
            ClassParameter.from(TextureView.class, null));
    NativeWrapper wrapper = new NativeWrapper(app, "key", 3, parameters, false);
    ReflectionHelpers.setField(gaze, "nativeWrapper", wrapper);
    // The wrapper gets its camera parameters and the callback bridge before startThreads runs.
    wrapper.setCameraParameters(parameters.getSensorOrientation(), parameters.getPreviewSize().getWidth(),
            parameters.getPreviewSize().getHeight());
    wrapper.setCallbackInterface(ReflectionHelpers.<LibGazeJNICallback>getField(gaze, "jniCallback"));
    ReflectionHelpers.callInstanceMethod(gaze, "startThreads");
    gaze.setCameraStatusCallback(recorder);
    gaze.setCameraImageCallback(recorder);
    return gaze;
  }

  /** Starts tracking and waits until the camera has opened and its capture session runs. */
  static void startTracking(Gaze gaze, Recorder recorder) throws InterruptedException {
    gaze.startTracking();
    recorder.await("open");
    // With previous null, any session counts, provided it exists and sessionState is 0.
    awaitSessionAfter(gaze, null);
  }

  /**
   * Waits until the camera runs a capture session other than the given one and configures none, as
   * a session built meanwhile would wait on a clock that only the test moves.
   */
  static void awaitSessionAfter(Gaze gaze, Object previous) throws InterruptedException {
    Object container = ReflectionHelpers.getField(gaze, "cameraContainer");
    // Gives up after 5 s, polling every 10 ms.
    long end = System.currentTimeMillis() + 5000;
    while (ReflectionHelpers.getField(container, "captureSession") == previous
            || ReflectionHelpers.<Integer>getField(container, "sessionState") != 0) {
      if (System.currentTimeMillis() > end) {
        fail("no capture session");
      }
      Thread.sleep(10);
    }
  }

  /** Hands an image to the camera's ImageReader, as the camera does. */
  static void deliver(Gaze gaze, Image image) {
    ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(gaze, "cameraContainer"), "imageReader");
    // The image is queued before the post below, so it is there when the reader hands out its next
    // image.
    FrameImageReader.images.add(image);
    Surface surface = reader.getSurface();
    // Posting an empty canvas to the reader's surface signals a new image, as a camera frame
    // would.
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
  }

  /** A frame whose only light is a square of side 2 at (x, y); all dark for x < 0. */
  static Image frame(long timestamp, int x, int y) {
    // Unset luma is 0, which is dark. For x = 4, y = 2 the bytes at 36, 37, 52 and 53 become 200.
    byte[] luma = new byte[WIDTH * HEIGHT];
    // A negative x fails the loop test at once, so no row is lit.
    for (int row = y; x >= 0 && row < y + 2; row++) {
      Arrays.fill(luma, row * WIDTH + x, row * WIDTH + x + 2, (byte) 200);
    }
    // 16 * 8 / 4 = 32 bytes per chroma plane, with row stride 8 and pixel stride 1, which makes
    // the planes planar rather than interleaved.
    byte[] chroma = new byte[WIDTH * HEIGHT / 4];
    return new TestImage(timestamp, WIDTH, HEIGHT, plane(luma, WIDTH, 1), plane(chroma, WIDTH / 2, 1),
            plane(chroma.clone(), WIDTH / 2, 1));
  }

  static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
    return plane(ByteBuffer.wrap(bytes), rowStride, pixelStride);
  }

  static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
    return new Image.Plane() {
      @Override
      public int getRowStride() {
        return rowStride;
      }

      @Override
      public int getPixelStride() {
        return pixelStride;
      }

      @Override
      public ByteBuffer getBuffer() {
        return buffer;
      }
    };
  }

  /** A YUV_420_888 image over the given planes. */
  static final class TestImage extends Image {
    private final long timestamp;
    private final int width;
    private final int height;
    private final Plane[] planes;

    TestImage(long timestamp, int width, int height, Plane... planes) {
      this.timestamp = timestamp;
      this.width = width;
      this.height = height;
      this.planes = planes;
    }

    @Override
    public int getFormat() {
      return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public long getTimestamp() {
      return timestamp;
    }

    @Override
    public int getTransform() {
      return 0;
    }

    @Override
    public int getScalingMode() {
      return 0;
    }

    @Override
    public Plane[] getPlanes() {
      return planes;
    }

    @Override
    public void close() {
    }
  }

  /** Robolectric's ImageReader gives images without planes: this one gives the queued images. */
  @Implements(ImageReader.class)
  public static class FrameImageReader extends ShadowImageReader {
    /**
     * The queue is static, so it is shared by every reader; an image left undelivered goes to
     * whichever reader asks next.
     */
    static final Queue<Image> images = new ConcurrentLinkedQueue<>();

    @Implementation
    protected Image acquireNextImage() {
      // Returns null when nothing is queued.
      return images.poll();
    }
  }

  /**
   * Robolectric's capture session can't abort its captures, as a new preview asks: here it can. Its
   * next repeating request can also fail, as a session's does once it has been closed.
   */
  @Implements(CameraCaptureSessionImpl.class)
  public static class AbortableCaptureSession extends ShadowCameraCaptureSessionImpl {
    /**
     * Volatile because the test thread sets it and the camera's thread reads it.
     */
    static volatile boolean closeBeforeRequest;

    @Implementation
    protected void abortCaptures() {
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
                                      Handler handler) throws CameraAccessException {
      if (closeBeforeRequest) {
        // One-shot: the flag is cleared before throwing, so only the next request fails.
        closeBeforeRequest = false;
        throw new IllegalStateException("Session has been closed; further changes are illegal.");
      }
      return super.setRepeatingRequest(request, listener, handler);
    }
  }

  /** Throws a checked exception from a method whose shadow doesn't declare it, as the real one does. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwUnchecked(Throwable exception) throws T {
    // T is erased, so no cast happens at run time and the checked exception leaves as it is.
    throw (T) exception;
  }

  /** A camera service that can refuse the next open, as one does for a camera that is disabled. */
  @Implements(CameraManager.class)
  public static class RefusingCameraManager extends ShadowCameraManager {
    static volatile boolean refuseNextOpen;

    @Override
    @Implementation
    protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                                                     Executor executor, int uid, int oomScoreOffset,
                                                     int rotationOverride) {
      if (refuseNextOpen) {
        // One-shot: only the next open is refused.
        refuseNextOpen = false;
        // CameraAccessException is checked, and this shadow's signature does not declare it.
        GazeTestSupport.<RuntimeException>throwUnchecked(new CameraAccessException(CameraAccessException.CAMERA_DISABLED));
      }
      return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
    }
  }

  /** Records what the app's callbacks receive, each as a line of words, with the thread's name. */
  static class Recorder implements LibGazeCallback, CameraStatusCallback, CameraImageCallback {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void add(String event) {
      // The thread name is always the last word. For gaze events it is word 5, so a name with
      // spaces would shift the words.
      events.add(event + " " + Thread.currentThread().getName());
    }

    /** Waits for the next event of this kind, passing over others, and returns its words. */
    String[] await(String kind) throws InterruptedException {
      // The 5 s limit covers the whole wait, not each event. Events of other kinds are taken off
      // the queue and lost.
      long end = System.currentTimeMillis() + 5000;
      // Once the deadline passes, poll gets a negative timeout and returns null, so the loop ends
      // in fail.
      for (String event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
        if (event.startsWith(kind + " ")) {
          return event.split(" ");
        }
      }
      fail("no " + kind);
      return null;
    }

    /** Whether an event of this kind comes within a short while. */
    boolean comes(String kind) throws InterruptedException {
      // The 300 ms applies to each event, so a steady stream of other kinds extends the wait;
      // those events are consumed.
      for (String event; (event = events.poll(300, TimeUnit.MILLISECONDS)) != null; ) {
        if (event.startsWith(kind + " ")) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void onGaze(long timestamp, float headPosX, float headPosY, float pointX, float pointY, float[] facePoints,
                       long frameTimestamp, float rawX, float rawY, int eyeMovementState) {
      // Every gaze result must carry face points, even if the array is empty.
      assertNotNull(facePoints);
      add("gaze " + timestamp + " " + pointX + " " + pointY + " " + eyeMovementState);
    }

    @Override
    public void onCalibrationProgress(float calibrationProcess) {
      add("progress " + calibrationProcess);
    }

    @Override
    public void onCalibrationNextPoint(float pointX, float pointY) {
      add("next " + pointX + " " + pointY);
    }

    @Override
    public void onCalibrationFinished(double[] coefficients) {
      add("finished " + coefficients.length);
    }

    @Override
    public void onImage(long timestamp, byte[] data) {
      // For a test frame the length is 16 * 8 * 3 / 2 = 192.
      add("image " + timestamp + " " + data.length);
    }

    @Override
    public void onCameraOpen() {
      add("open");
    }

    @Override
    public void onCameraClose() {
      add("close");
    }

    @Override
    public void onCameraError() {
      add("error");
    }

    @Override
    public void onCameraDisconnect() {
      add("disconnect");
    }
  }
}
