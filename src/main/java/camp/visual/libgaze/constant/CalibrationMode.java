package camp.visual.libgaze.constant;

/**
 * Calibration mode
 * 1-point, 5-points or 6-points calibration can be selected.
 */
public enum CalibrationMode {

  /**
   * 1-point calibration
   */
  ONE_POINT,

  /**
   * 5-points calibration
   */
  FIVE_POINT,

  /**
   * 6-points calibration
   */
  SIX_POINT,

  /**
   * Default calibration mode
   */
  DEFAULT;

  /**
   * Convert calibration mode into integer value
   *
   * @return integer value for calibration mode
   */
  public int toInt() {
    // Each value equals the number of calibration points. DEFAULT maps to 0.
    switch (this) {
      case ONE_POINT:
        return 1;
      case FIVE_POINT:
        return 5;
      case SIX_POINT:
        return 6;
      default:
        return 0;
    }
  }

  /**
   * Convert integer into calibration mode.
   * default value : DEFAULT
   *
   * @param i integer value for calibration mode
   * @return calibration mode
   */
  public static CalibrationMode fromInt(int i) {
    // Any other integer, 0 included, gives DEFAULT. So fromInt(toInt(m)) returns m for every mode.
    switch (i) {
      case 1:
        return ONE_POINT;
      case 5:
        return FIVE_POINT;
      case 6:
        return SIX_POINT;
      default:
        return DEFAULT;
    }
  }
}
