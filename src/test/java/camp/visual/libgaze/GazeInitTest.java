/*
 * Covers how a Gaze comes into being and goes away: initGaze reports through its callback, and
 * deinitGaze stops the camera, the gaze thread and the native side. The native handle is read from
 * NativeWrapper's static field to tell whether native resources are held. The release tests check
 * that release waits for a frame in process and that a released Gaze refuses every public call.
 */
package camp.visual.libgaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.HandlerThread;
import android.view.TextureView;

import camp.visual.libgaze.GazeTestSupport.Recorder;
import camp.visual.libgaze.callbacks.LibGazeInitializationCallback;
import camp.visual.libgaze.constant.CalibrationMode;
import camp.visual.libgaze.jni.NativeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GazeInitTest {
  /**
   * Each initialisation callback appends the Gaze it received and then its code, so one call adds
   * two entries.
   */
  private final List<Object> results = new ArrayList<>();
  private final LibGazeInitializationCallback initCallback = (gaze, code) -> {
    results.add(gaze);
    results.add(code);
  };

  private static long nativeHandle() {
    return ReflectionHelpers.getStaticField(NativeWrapper.class, "handle");
  }

  @Test
  public void initWithoutCameraPermissionGivesCode2() {
    Gaze.initGaze(RuntimeEnvironment.getApplication(), initCallback, new Recorder(), "key");
    // Without CAMERA granted, initialisation yields no Gaze and code 2.
    assertEquals(Arrays.asList(null, 2), results);
  }

  @Test
  public void licenceCheckRefusesAndTheHalfBuiltInstanceIsReleased() {
    Application app = GazeTestSupport.deviceWithFrontCamera();
    Gaze.initGaze(app, initCallback, new Recorder(), "key");
    // The licence check refuses, and the Gaze built up to that point has already released its
    // native handle back to 0.
    assertEquals(0, nativeHandle());

    // not refused as mid-release (1); landmark quality 0 is clamped; a preview takes the other camera constructor
    Gaze.initGaze(app, initCallback, new Recorder(), new TextureView(app), "key", 0);
    assertEquals(Arrays.asList(null, 5, null, 5), results);
  }

  @Test
  public void releaseWhileTrackingFreesCameraThreadsAndNativeAndRefusesLaterCalls() throws Exception {
    Recorder recorder = new Recorder();
    Gaze gaze = GazeTestSupport.gazeBehindCheck(GazeTestSupport.deviceWithFrontCamera(), recorder);
    GazeTestSupport.startTracking(gaze, recorder);
    Object container = ReflectionHelpers.getField(gaze, "cameraContainer");
    HandlerThread cameraLife = ReflectionHelpers.getField(container, "lifeThread");
    HandlerThread gazeThread = ReflectionHelpers.getField(gaze, "gazeThread");

    // Releasing twice returns true both times; join then waits up to 5 s for the gaze thread to
    // end.
    assertTrue(Gaze.deinitGaze(gaze));
    assertTrue(Gaze.deinitGaze(gaze));
    gazeThread.join(5000);
    assertFalse(gazeThread.isAlive());
    assertFalse(cameraLife.isAlive());
    assertNull("no image reader is left open", ReflectionHelpers.getField(container, "imageReader"));
    assertEquals(0, nativeHandle());

    // Methods that return a value still fit Runnable because the result is discarded;
    // setCameraPreview(null) shows that the released state is checked before the argument.
    List<Runnable> calls = Arrays.asList(gaze::isTracking, gaze::startTracking, gaze::stopTracking,
            () -> gaze.setTrackingFPS(10), gaze::isCalibrating, () -> gaze.setCalibrationRegion(0, 0, 1, 1),
            gaze::startCalibration, gaze::startCollectSamples, gaze::stopCalibration,
            () -> gaze.setCalibrationData(new double[4]), () -> gaze.setFastCalibration(true),
            () -> gaze.setGazeCallback(recorder), gaze::removeGazeCallback, () -> gaze.setCameraImageCallback(recorder),
            gaze::removeCameraImageCallback, () -> gaze.setCameraStatusCallback(recorder),
            gaze::removeCameraStateCallback, gaze::removeCallbacks, () -> gaze.setCameraPreview(null),
            gaze::removeCameraPreview);
    for (Runnable call : calls) {
      try {
        call.run();
        // fail throws AssertionError, which the catch below doesn't take, so any call that returns
        // normally ends the test.
        fail("a released Gaze took a call");
      } catch (IllegalStateException expected) {
      }
    }
  }

  @Test
  public void releaseWaitsForTheFrameInProcess() throws Exception {
    CountDownLatch inFrame = new CountDownLatch(1);
    CountDownLatch frameGoesOn = new CountDownLatch(1);
    // The progress callback runs inside frame processing, so blocking it holds a frame in process
    // until frameGoesOn opens, for at most 5 s.
    Recorder recorder = new Recorder() {
      @Override
      public void onCalibrationProgress(float calibrationProcess) {
        inFrame.countDown();
        try {
          frameGoesOn.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    };
    Gaze gaze = GazeTestSupport.gazeBehindCheck(GazeTestSupport.deviceWithFrontCamera(), recorder);
    GazeTestSupport.startTracking(gaze, recorder);
    assertTrue(gaze.startCalibration(CalibrationMode.ONE_POINT));
    recorder.await("next");
    assertTrue(gaze.startCollectSamples());
    GazeTestSupport.deliver(gaze, GazeTestSupport.frame(5_000_000_000L, 4, 2));
    assertTrue(inFrame.await(5, TimeUnit.SECONDS));

    Thread release = new Thread(() -> Gaze.deinitGaze(gaze));
    release.start();
    // After 300 ms the release thread must still be waiting with the native handle held, because
    // the frame hasn't finished.
    release.join(300);
    assertNotEquals("native released under a frame", 0, nativeHandle());
    frameGoesOn.countDown();
    release.join(5000);
    assertEquals(0, nativeHandle());
  }

  @Test
  public void versionNamesOneBuildOfTheAlgorithm() {
    assertEquals("2.2.5", Gaze.getVersionName());
    // The full algorithm hash starts with the short one, and the log line starts with the short
    // hash followed by a space.
    assertTrue(Gaze.gerAlgHash().startsWith(Gaze.gerAlgHashShort()));
    assertTrue(Gaze.gerAlgLog().startsWith(Gaze.gerAlgHashShort() + " "));
  }
}
