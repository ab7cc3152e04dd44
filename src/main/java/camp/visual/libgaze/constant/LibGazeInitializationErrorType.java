package camp.visual.libgaze.constant;

/**
 * Possible initialization error for gaze
 */
public class LibGazeInitializationErrorType {
  /**
   * No error
   */
  public static final int ERROR_NONE = 0;

  /**
   * Error during initialization
   */
  public static final int ERROR_INIT = 1;

  /**
   * Error due to lack of permission to use camera
   */
  public static final int ERROR_CAMERA_PERMISSION = 2;

  /**
   * Authentication succeeded.
   */
  public static final int AUTH_OK = 4;

  /**
   * The api key specified does not exist.
   */
  public static final int AUTH_INVALID_KEY = 5;

  /**
   * A development API key was used in the Android app build intended and enabled for live release.
   */
  public static final int AUTH_INVALID_ENV_USED_DEV_IN_PROD = 6;

  /**
   * A live release API key was used in build for development and testing in an Android app.
   */
  public static final int AUTH_INVALID_ENV_USED_PROD_IN_DEV = 7;

  /**
   * Package name (bundle identifier) don't match API key package name
   */
  public static final int AUTH_INVALID_PACKAGE_NAME = 8;

  /**
   * Certificate you used to sign the build doesn't match the one set in the API key.
   */
  public static final int AUTH_INVALID_APP_SIGNATURE = 9;

  /**
   * Access is not allowed through the free tier.
   */
  public static final int AUTH_EXCEEDED_FREE_TIER = 10;

  /**
   * The API key is not enabled or active.
   */
  public static final int AUTH_DEACTIVATED_KEY = 11;

  /**
   * Invalid access to the authentication server.
   */
  public static final int AUTH_INVALID_ACCESS = 12;

  /**
   * Some unknown error fired.
   */
  public static final int AUTH_UNKNOWN_ERROR = 13;

  /**
   * The authentication server returns internal server error.
   */
  public static final int AUTH_SERVER_ERROR = 14;

  /**
   * Cannot find the authentication host.
   */
  public static final int AUTH_CANNOT_FIND_HOST = 15;

  /**
   * Local time of the device is having a difference compared to the server time. Authentication
   * failed.
   */
  public static final int AUTH_WRONG_LOCAL_TIME = 16;

  /**
   * Invalid key format.
   */
  public static final int AUTH_INVALID_KEY_FORMAT = 17;

}
