/*
 * Mutable holder for a camera sensor's orientation, focal length and physical size, filled through
 * setters and read back through getters or one log line.
 */
package camp.visual.libgaze.camera;

import android.util.SizeF;

public class SensorInfo {

  private int sensorOrientation;
  private float focalLength;
  /**
   * Stays null until setSensorSize is called, and toString then prints null.
   */
  private SizeF sensorSize;

  public void setSensorOrientation(int sensorOrientation) {
    this.sensorOrientation = sensorOrientation;
  }

  public void setFocalLength(float focalLength) {
    this.focalLength= focalLength;
  }

  public void setSensorSize(SizeF sensorSize) {
    this.sensorSize = sensorSize;
  }

  public int getSensorOrientation() {
    return sensorOrientation;
  }

  public float getFocalLength () {
    return focalLength;
  }

  public SizeF getSensorSize() {
    return sensorSize;
  }

  @Override
  public String toString() {
    return "FocalLength: " + focalLength + ", sensorSize: " + sensorSize +
            ", sensorOrientation: " + sensorOrientation;
  }

}
