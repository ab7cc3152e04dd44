/*
 * Callback that receives each camera image as raw bytes with its timestamp.
 */
package camp.visual.libgaze.camera;

public interface CameraImageCallback {

  void onImage(long timestamp, byte[] data);
}
