package camp.visual.libgaze.frame;

import camp.visual.libgaze.image.ImageFrame;

/**
 * A camera frame with the display orientation it was taken at.
 */
public class CameraFrame {

  private final ImageFrame image;
  private final int rotation;

  /**
   * @param rotation display orientation, {0, 1, 2, 3} = {0, 90, 180, 270} degree
   */
  public CameraFrame(ImageFrame image, int rotation) {
    this.image = image;
    this.rotation = rotation;
  }

  /**
   * Data, width and height are the wrapped image's as they stand; rotation is kept beside them,
   * not applied to them.
   */
  public byte[] getData() {
    return image.getData();
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }

  public int getRotation() {
    return rotation;
  }
}
