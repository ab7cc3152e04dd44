package camp.visual.libgaze.constant;

/*
 * Gaze Calibration criteria
 */
public enum CalibrationAccuracyCriteria {
  /**
   * Default value.
   */
  DEFAULT,

  /**
   * Low accuracy criteria.
   */
  LOW,

  /**
   * High accuracy criteria.
   */
  HIGH;

  /**
   * convert criteria type into int value
   *
   * @return int value of criteria type
   */
  public int toInt() {
    // Values are DEFAULT 0, LOW 1, HIGH 2. The default branch can't be reached with these three
    // constants.
    switch (this) {
      case DEFAULT:
        return 0;
      case LOW:
        return 1;
      case HIGH:
        return 2;
      default:
        throw new IllegalStateException("Unexpected value: " + this);
    }
  }

  /**
   * Convert integer value into criteria type
   * default value : DEFAULT
   *
   * @param i integer value for criteria
   * @return criteria type
   */
  public static CalibrationAccuracyCriteria fromInt(int i) {
    // Unknown integers fall back to DEFAULT, so 7 gives DEFAULT. Every constant round-trips
    // through toInt and back.
    if (i == 0) {
      return DEFAULT;
    } else if (i == 1) {
      return LOW;
    } else if (i == 2) {
      return HIGH;
    } else {
      return DEFAULT;
    }
  }
}
