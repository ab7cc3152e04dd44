package camp.visual.libgaze.camera;

import camp.visual.libgaze.image.ImageFrame;

/**
 * Abstract interface for the camera
 */
public interface CameraController {

  /**
   * Open the camera.
   */
  void open();

  /**
   * Start the camera preview.
   */
  void startPreview();

  /**
   * Call this method for stop/pause the camera preview.
   */
  void stopPreview();

  /**
   * Call this method for release the camera.
   */
  void close();

  /**
   * Set the application's rotation.
   *
   * @param rotation application's rotation
   */
  void setRotation(int rotation);

  /**
   * Deliver a camera frame.
   * @param timestamp - timestamp of the frame
   * @param frame - camera picture frame
   */
  void deliverFrame(long timestamp, ImageFrame frame);

  /**
   * Release the camera.
   */
  void release();
}
