package camp.visual.libgaze.callbacks;

import camp.visual.libgaze.Gaze;

/**
 * LibGaze Initialization Callback Interface
 */
public interface LibGazeInitializationCallback {
  /**
   * The Gaze parameter is named success. The outcome code comes in initializationErrorType.
   */
  void onInitialize(Gaze success, int initializationErrorType);
}
