/*
 * Drives calibration through a Gaze built behind the licence check, feeding synthetic frames
 * through the camera's ImageReader and reading the app callbacks from a Recorder. The tests check
 * the order of calls that calibration accepts, the events the native side reports through the JNI
 * bridge and how they move calibrationState, and that mode and accuracy codes round-trip.
 */
package camp.visual.libgaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import camp.visual.libgaze.GazeTestSupport.Recorder;
import camp.visual.libgaze.constant.CalibrationAccuracyCriteria;
import camp.visual.libgaze.constant.CalibrationMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GazeCalibrationTest {
  private final Recorder recorder = new Recorder();
  private Gaze gaze;

  @Before
  public void setUp() {
    gaze = GazeTestSupport.gazeBehindCheck(GazeTestSupport.deviceWithFrontCamera(), recorder);
  }

  @After
  public void tearDown() {
    Gaze.deinitGaze(gaze);
  }

  /**
   * Each frame comes 33 ms after the last, starting at 5 s in nanoseconds, and its light square
   * moves 2 pixels right, so i = 0 and i = 1 give squares at x = 0 and x = 2 on row 2.
   */
  private void deliverFrames(int count) {
    for (int i = 0; i < count; i++) {
      GazeTestSupport.deliver(gaze, GazeTestSupport.frame(5_000_000_000L + i * 33_000_000L, 2 * i, 2));
    }
  }

  @Test
  public void calibrationAnnouncesPointsCollectsSamplesAndFinishes() throws Exception {
    GazeTestSupport.startTracking(gaze, recorder);
    assertTrue(gaze.setCalibrationRegion(0, 0, 1000, 500));
    assertTrue(gaze.setFastCalibration(true));
    assertTrue(gaze.startCalibration(CalibrationMode.FIVE_POINT, CalibrationAccuracyCriteria.LOW));

    // Recorder.await discards the events it skips over, so only the first point checks progress:
    // the first progress event after its two frames is 0.5.
    for (int point = 0; point < 5; point++) {
      String[] next = recorder.await("next");
      assertTrue(Float.parseFloat(next[1]) <= 1000 && Float.parseFloat(next[2]) <= 500);
      assertTrue(gaze.isCalibrating());
      assertTrue(gaze.startCollectSamples());
      deliverFrames(2);
      if (point == 0) {
        assertEquals("0.5", recorder.await("progress")[1]);
      }
    }
    // The finished event carries the coefficient count, 4 here, and once calibration has ended,
    // data of that length is accepted.
    assertEquals("4", recorder.await("finished")[1]);
    assertFalse(gaze.isCalibrating());
    assertTrue(gaze.setCalibrationData(new double[] {1, 0, 1, 0}));
  }

  @Test
  public void calibrationRefusesOutOfOrderCallsAndStops() throws Exception {
    assertFalse(gaze.startCalibration());
    assertFalse(gaze.isCalibrating());

    GazeTestSupport.startTracking(gaze, recorder);
    assertFalse(gaze.startCollectSamples());
    assertTrue(gaze.startCalibration(CalibrationMode.ONE_POINT));
    recorder.await("next");
    // Stored calibration data is refused while a calibration runs.
    assertFalse(gaze.setCalibrationData(new double[] {1, 0, 1, 0}));

    gaze.stopCalibration();
    assertFalse(gaze.isCalibrating());
    assertFalse(gaze.startCollectSamples());
    // After stopping, a delivered frame yields no progress event within the 300 ms that comes
    // waits.
    deliverFrames(1);
    assertFalse(recorder.comes("progress"));
  }

  @Test
  public void nativeCalibrationEventsMoveTheState() throws Exception {
    // The bridge is called directly, as the native side would call it, so no camera or frames are
    // needed.
    Gaze.JniCallbackBridge bridge = ReflectionHelpers.getField(gaze, "jniCallback");
    bridge.onCalibrationProcess(1f, 0.5f, 0.5f);
    assertEquals(0, gaze.calibrationState);

    // From state 3, the point (-1000, -1000) moves the state to 2, and a later progress value
    // reaches the app unchanged.
    gaze.calibrationState = 3;
    bridge.onCalibrationProcess(1f, -1000, -1000);
    assertEquals(2, gaze.calibrationState);
    bridge.onCalibrationProcess(0.25f, 0.5f, 0.5f);
    assertEquals("0.25", recorder.await("progress")[1]);

    double[] data = {1, 2, 3};
    bridge.onCalibrationFinished(data);
    assertEquals(0, gaze.calibrationState);
    assertEquals("3", recorder.await("finished")[1]);
  }

  @Test
  public void modeAndAccuracyRoundTripThroughTheirCodes() {
    for (CalibrationMode mode : CalibrationMode.values()) {
      assertEquals(mode, CalibrationMode.fromInt(mode.toInt()));
    }
    for (CalibrationAccuracyCriteria accuracy : CalibrationAccuracyCriteria.values()) {
      assertEquals(accuracy, CalibrationAccuracyCriteria.fromInt(accuracy.toInt()));
    }
    // An unknown code such as 7 falls back to DEFAULT rather than failing.
    assertEquals(CalibrationMode.DEFAULT, CalibrationMode.fromInt(7));
    assertEquals(CalibrationAccuracyCriteria.DEFAULT, CalibrationAccuracyCriteria.fromInt(7));
  }
}
