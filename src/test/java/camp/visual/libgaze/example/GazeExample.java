/*
 * Shows the app's side of starting the library: grant CAMERA, supply a LibGazeCallback whose
 * handlers print gaze points and calibration events, and call initGaze with a licence key.
 */
package camp.visual.libgaze.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import camp.visual.libgaze.Gaze;
import camp.visual.libgaze.callbacks.LibGazeCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, the app's part: it grants CAMERA, makes its callbacks and asks for a
 * tracker. Robolectric is the device here. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GazeExample {

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

    // Only the four LibGazeCallback methods are implemented here; camera status and image
    // callbacks are separate interfaces and aren't registered.
    LibGazeCallback gazeCallback = new LibGazeCallback() {
      @Override
      public void onGaze(long timestamp, float headPosX, float headPosY, float pointX, float pointY,
                         float[] facePoints, long frameTimestamp, float rawX, float rawY, int eyeMovementState) {
        System.out.println("gaze " + timestamp + ": " + pointX + ", " + pointY);
      }

      @Override
      public void onCalibrationProgress(float calibrationProcess) {
        System.out.println("calibration progress " + calibrationProcess);
      }

      @Override
      public void onCalibrationNextPoint(float pointX, float pointY) {
        System.out.println("calibration point " + pointX + ", " + pointY);
      }

      @Override
      public void onCalibrationFinished(double[] coefficients) {
        System.out.println("calibration finished");
      }
    };

    // initGaze reports through this lambda with the Gaze, or null, and a code; the printed line is
    // the only result this example gives.
    Gaze.initGaze(app, (gaze, code) -> System.out.println("onInitialize: gaze " + gaze + ", code " + code),
            gazeCallback, "example-license-key");
  }
}
