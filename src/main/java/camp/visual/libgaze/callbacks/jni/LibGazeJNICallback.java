package camp.visual.libgaze.callbacks.jni;

/**
 * LibGaze JNI Callback Interface
 */
public interface LibGazeJNICallback {

  /**
   * These sentinels match LibGazeCallback. Calibration progress and the next point arrive together
   * in onCalibrationProcess, not in two calls.
   */
  float CALIBRATION_POINT_NONE = -1000.f;
  /**
   * Reported when no face was found in the frame.
   */
  float GAZE_FACE_NOT_FOUND = -1001.f;
  /**
   * Reported when a blink was detected.
   */
  float GAZE_BLINK_DETECTED = -1002.f;

  /**
   * When gaze point is detected.
   * @param timestamp timestamp of the gaze result
   * @param posX   x position of head or eyes
   * @param posY   y position of head or eyes
   * @param pointX x position of gaze point
   * @param pointY y position of gaze point
   * @param facePoints face points
   * @param frameTimestamp timestamp of the frame
   * @param rawX x position of point without calibration mapping
   * @param rawY y position of point without calibration mapping
   * @param eyeMovementState eye movement state
   */
  void onGaze(long timestamp, float posX, float posY, float pointX, float pointY, float[] facePoints,
              long frameTimestamp, float rawX, float rawY, int eyeMovementState);

  /**
   * When calibration process state is changed
   * @param calibrationProcess  process ranged between 0 to 1.0
   * @param pointX    x position of next calibration point. Range from 0 to 1.
   * @param pointY    y position of next calibration point. Range from 0 to 1.
   */
  void onCalibrationProcess(float calibrationProcess, float pointX, float pointY);

  /**
   * When calibration is finished and there is a plausible calibration fitting function
   * @param coefficients calibration coefficients
   */
  void onCalibrationFinished(double[] coefficients);

}
