/*
 * Converts a Camera2 YUV 420 image into a tightly packed NV21 byte array with a native converter.
 * The constructor creates a native object and keeps its handle in nativeHandle. convertToNv21
 * passes that handle, together with the copied plane bytes and their strides, to native code.
 * release frees the object and resets the handle to zero, so later release calls do nothing.
 */
package camp.visual.libgaze.image.jni;

import android.media.Image;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Image converter for YUV 420 to NV21
 */
public class NativeImageConverter {

  private boolean isInitialized() {
    return nativeHandle != 0;
  }

  /**
   * Zero means there is no native object; a nonzero value is the handle returned by
   * nativeInitConverter.
   */
  private long nativeHandle = 0;

  public NativeImageConverter() {
    if (!isInitialized()) {
      nativeHandle = nativeInitConverter();
    }
  }

  /**
   * Release the internal native object of the converter.
   */
  public void release() {
    if (isInitialized()) {
      nativeDeinitConverter(nativeHandle);
      nativeHandle = 0;
    }
  }

  static {
    // Loads the native library when the class is first initialized, before any native method can
    // run.
    System.loadLibrary("native-lib");
  }

  private native long nativeInitConverter();

  private native boolean nativeDeinitConverter(long handle);

  private native boolean nativeYUV420ToNV21(long handle, byte[] data, int width, int height,
                                            int yRowStride, int uRowStride, int vRowStride,
                                            int yPixelStride, int uPixelStride, int vPixelStride,
                                            int ySize, int uSize, int vSize);

  /**
   * Convert android.media.Image -> byte[] using the native converter.
   * Converts yuv420_888 to raw nv21 format.
   * @param image image to convert
   * @return nv21 data, or null if the conversion failed
   */
  @Nullable
  public byte[] convertToNv21(Image image) {

    Image.Plane yPlane = image.getPlanes()[0];
    Image.Plane uPlane = image.getPlanes()[1];
    Image.Plane vPlane = image.getPlanes()[2];

    ByteBuffer yBuffer = yPlane.getBuffer();
    ByteBuffer uBuffer = uPlane.getBuffer();
    ByteBuffer vBuffer = vPlane.getBuffer();

    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    int yRowStride = yPlane.getRowStride();
    int uRowStride = uPlane.getRowStride();
    int vRowStride = vPlane.getRowStride();
    int yPixelStride = yPlane.getPixelStride();
    int uPixelStride = uPlane.getPixelStride();
    int vPixelStride = vPlane.getPixelStride();
    int ySize = yBuffer.capacity();
    int uSize = uBuffer.capacity();
    int vSize = vBuffer.capacity();

    // The buffer is sized to hold all three planes back to back by buffer capacity, so any row
    // padding is copied too.
    int outputSize = ySize + uSize + vSize;
    byte[] data = new byte[outputSize];

    yBuffer.get(data, 0, ySize);
    uBuffer.get(data, ySize, uSize);
    vBuffer.get(data, ySize + uSize, vSize);

    boolean success = nativeYUV420ToNV21(nativeHandle, data, imageWidth, imageHeight, yRowStride,
                                         uRowStride, vRowStride, yPixelStride, uPixelStride,
                                         vPixelStride, ySize, uSize, vSize);
    if (success) {
      // NV21 needs width*height luma bytes plus half that many interleaved chroma bytes. For
      // 640x480 that is 460800 bytes, taken from the start of the same buffer the native call
      // filled.
      byte[] result = new byte[imageWidth * imageHeight * 3 / 2];
      System.arraycopy(data, 0, result, 0, result.length);
      return result;
    }
    return null;
  }
}
