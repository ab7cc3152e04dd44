package camp.visual.libgaze.callbacks;

import camp.visual.libgaze.Gaze;

/**
 * LibGaze Initialization Callback Interface
 */
public interface LibGazeInitializationCallback {
  /**
   * The outcome code comes in initializationErrorType; gaze is null unless it is ERROR_NONE.
   */
  void onInitialize(Gaze gaze, int initializationErrorType);
}
