package camp.visual.libgaze.camera;

import android.util.Size;

/**
 * Sensor properties of the selected camera with the size of the frames it delivers.
 */
public class CameraParameters extends SensorInfo {

  private final Size previewSize;

  /**
   * Only the preview size is set here; the sensor properties come from SensorInfo.
   */
  public CameraParameters(Size previewSize) {
    this.previewSize = previewSize;
  }

  public Size getPreviewSize() {
    return previewSize;
  }
}
