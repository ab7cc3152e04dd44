/*
 * Callback notified when the camera opens, closes, fails or disconnects.
 */
package camp.visual.libgaze.camera;

public interface CameraStatusCallback {

  void onCameraOpen();

  void onCameraClose();

  void onCameraError();

  void onCameraDisconnect();
}
