package camp.visual.libgaze.camera;

import camp.visual.libgaze.frame.CameraFrame;

/**
 * Receives the camera's life cycle and its frames from {@link CameraContainer}.
 */
public interface CameraListener {

  /**
   * One call per frame, carrying the frame and its timestamp.
   */
  void onFrame(long timestamp, CameraFrame frame);

  void onOpened();

  /**
   * The capture session started; frames follow.
   */
  void onStarted();

  /**
   * The capture session was aborted.
   */
  void onStopped();

  void onClosed();

  void onError(int code);

  void onDisconnected();
}
