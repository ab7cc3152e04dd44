/*
 * Exercises tracking end to end on a Robolectric front camera: startTracking opens the camera and
 * a capture session, frames handed to the ImageReader come back as image and gaze events, and
 * camera disconnects and errors end tracking. Shadows in GazeTestSupport make the camera refuse
 * one open or make a session fail one repeating request. The JNI bridge is also called directly to
 * check which results are dropped.
 */
package camp.visual.libgaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.view.TextureView;

import camp.visual.libgaze.GazeTestSupport.Recorder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GazeTrackingTest {
  private final Recorder recorder = new Recorder();
  private Application app;
  private Gaze gaze;

  @Before
  public void setUp() {
    app = GazeTestSupport.deviceWithFrontCamera();
    gaze = GazeTestSupport.gazeBehindCheck(app, recorder);
  }

  @After
  public void tearDown() {
    Gaze.deinitGaze(gaze);
  }

  @Test
  public void trackingOpensAndClosesTheCamera() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    assertTrue(gaze.isTracking());

    gaze.stopTracking();
    recorder.await("close");
    assertFalse(gaze.isTracking());
  }

  @Test
  public void trackingStartsAfterTheCameraRefusedToOpen() throws Exception {
    // The shadow camera manager throws CameraAccessException on this open only, so startTracking
    // leaves tracking off and the next start succeeds.
    GazeTestSupport.RefusingCameraManager.refuseNextOpen = true;
    gaze.startTracking();
    assertFalse(gaze.isTracking());

    GazeTestSupport.startTracking(gaze, recorder);
  }

  @Test
  public void sessionIsBuiltAgainAfterItsRequestFailed() throws Exception {
    // The first session's repeating request throws, as a closed session's would; removing the
    // preview must then build a session other than that one.
    GazeTestSupport.AbortableCaptureSession.closeBeforeRequest = true;
    GazeTestSupport.startTracking(gaze, recorder);
    Object failed = ReflectionHelpers.getField(ReflectionHelpers.getField(gaze, "cameraContainer"), "captureSession");

    gaze.removeCameraPreview();
    GazeTestSupport.awaitSessionAfter(gaze, failed);
  }

  @Test
  public void cameraDisconnectEndsTracking() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
    recorder.await("disconnect");
    assertFalse(gaze.isTracking());
  }

  @Test
  public void cameraErrorEndsTracking() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    Object container = ReflectionHelpers.getField(gaze, "cameraContainer");
    CameraDevice.StateCallback camera = ReflectionHelpers.getField(container, "stateCallback");
    // The camera's state callback is invoked directly with a device error, as camera2 would invoke
    // it.
    camera.onError(ReflectionHelpers.getField(container, "cameraDevice"), CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
    recorder.await("error");
    assertFalse(gaze.isTracking());
  }

  @Test
  public void frameWhileTrackingGivesImageAndGazeOnGazeThread() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    GazeTestSupport.deliver(gaze, GazeTestSupport.frame(5_000_000_000L, 4, 2));

    String[] image = recorder.await("image");
    // The image holds 16 x 8 luma bytes plus half as many chroma bytes: 16 * 8 * 3 / 2 = 192.
    assertEquals(String.valueOf(GazeTestSupport.WIDTH * GazeTestSupport.HEIGHT * 3 / 2), image[2]);
    String[] gazePoint = recorder.await("gaze");
    assertEquals(image[1], gazePoint[1]);
    // Word 5 of a gaze event is the thread's name, after the timestamp, x, y and movement state.
    assertEquals("GazeThread", gazePoint[5]);
    // The lit square covers columns 4-5 and rows 2-3, so its centre (5, 3) over the 16 x 8 frame
    // gives 5/16 and 3/8.
    assertEquals(5 / 16f, Float.parseFloat(gazePoint[2]), 1e-4);
    assertEquals(3 / 8f, Float.parseFloat(gazePoint[3]), 1e-4);
  }

  @Test
  public void framesWhileNotTrackingAreNotProcessed() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    gaze.stopTracking();
    recorder.await("close");

    GazeTestSupport.deliver(gaze, GazeTestSupport.frame(5_000_000_000L, 4, 2));
    // comes waits 300 ms, so a frame delivered after close must give no image within that window.
    assertFalse(recorder.comes("image"));
  }

  @Test
  public void resultsOlderThanFaceMissingSinceAreDropped() throws Exception {
    Gaze.JniCallbackBridge bridge = ReflectionHelpers.getField(gaze, "jniCallback");
    gaze.faceMissingSince = 5000;
    // A result at 4999 is older than faceMissingSince and is dropped; one at exactly 5000 reaches
    // the app.
    bridge.onGaze(4999, 0, 0, 0.1f, 0.1f, new float[0], 4999, 0.1f, 0.1f, 0);
    bridge.onGaze(5000, 0, 0, 0.2f, 0.2f, new float[0], 5000, 0.2f, 0.2f, 0);
    assertEquals("5000", recorder.await("gaze")[1]);
  }

  @Test
  public void trackingFpsAcceptsOneToThirty() {
    assertFalse(gaze.setTrackingFPS(0));
    assertTrue(gaze.setTrackingFPS(1));
    assertTrue(gaze.setTrackingFPS(30));
    assertFalse(gaze.setTrackingFPS(31));
  }

  @Test
  public void previewIsSetWhileTrackingAndFramesGoOn() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    ImageReader first = ReflectionHelpers.getField(ReflectionHelpers.getField(gaze, "cameraContainer"), "imageReader");
    assertTrue(gaze.setCameraPreview(new TextureView(app)));
    // Setting a preview replaces the ImageReader and closes the old one, and a null preview is
    // refused; deliver then looks up the new reader, so frames still produce gaze.
    assertFalse("the replaced reader is closed",
            ReflectionHelpers.<AtomicBoolean>getField(Shadow.extract(first), "readerValid").get());
    assertFalse(gaze.setCameraPreview(null));
    gaze.removeCameraPreview();

    GazeTestSupport.deliver(gaze, GazeTestSupport.frame(5_000_000_000L, 4, 2));
    recorder.await("gaze");
  }
}
