package camp.visual.libgaze.callbacks;

/**
 * LibGaze Callback Interface
 */
public interface LibGazeCallback {
  /**
   * These sentinel values arrive in place of real coordinates. Check for them before treating a
   * value as a position.
   */
  float CALIBRATION_POINT_NONE = -1000.f;
  /**
   * Reported when no face was found in the frame.
   */
  float GAZE_FACE_NOT_FOUND = -1001.f;
  /**
   * Reported when a blink was detected. The same three values are declared in LibGazeJNICallback.
   */
  float GAZE_BLINK_DETECTED = -1002.f;

  /**
   * When gaze point is detected.
   *
   * @param timestamp timestamp of the gaze result
   * @param headPosX   x position of head
   * @param headPosY   y position of head
   * @param pointX   x position of gaze point
   * @param pointY   y position of gaze point
   * @param facePoints face points
   * @param frameTimestamp timestamp of the frame
   * @param rawX   x position of point without calibration mapping
   * @param rawY   y position of point without calibration mapping
   * @param eyeMovementState eye movement state
   */
  void onGaze(long timestamp, float headPosX, float headPosY, float pointX, float pointY,
              float[] facePoints, long frameTimestamp, float rawX, float rawY, int eyeMovementState);

  /**
   * When calibration value is changed.
   *
   * @param calibrationProcess percent ranged between 0 to 1.0
   */
  void onCalibrationProgress(float calibrationProcess);

  /**
   * when new calibration point is arrived.
   *
   * @param pointX x position of calibration point
   * @param pointY y position of calibration point
   */
  void onCalibrationNextPoint(float pointX, float pointY);


  /**
   * When calibration is finished and there is a plausible calibration fitting function
   *
   * @param coefficients calibration coefficients
   */
  void onCalibrationFinished(double[] coefficients);

}
