package camp.visual.libgaze.image;

import android.media.Image;

import camp.visual.libgaze.Gaze;
import camp.visual.libgaze.GazeLog;
import camp.visual.libgaze.image.jni.NativeImageConverter;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * Image data with its format and size, passed to native code.
 */
public class ImageFrame {

  private ImageFormat format;
  private byte[] data;
  private int width = 0;
  private int height = 0;

  /**
   * One converter instance is shared by every frame this class builds.
   */
  private static NativeImageConverter converter;

  ImageFrame(byte[] data, ImageFormat format, int width, int height) {
    this.data = data;
    this.format = format;
    this.width = width;
    this.height = height;
  }

  private static final String TAG = Gaze.class.getSimpleName();

  static {
    converter = new NativeImageConverter();
  }

  /** Return an ImageFrame object instance from Camera2's Image object. */
  public static ImageFrame fromImage(Image image) {

    ImageFormat format;
    byte[] data;
    int width = image.getWidth();
    int height = image.getHeight();

    // Chroma planes that already form an interleaved block are copied straight. Any other layout
    // goes through the native converter.
    format = detectFormat(image);
    if (format != ImageFormat.YUV420_NOT_RECOGNIZED) {
      data = copyYuvPlanes(image, format);
    } else {
      // When the output of yuv plane are not arranged like nv12 or nv21
      GazeLog.logInfo(TAG, "nv21 yuv arrange");
      // Converted data is always NV21. If conversion fails, data is null and the frame still gets
      // built.
      format = ImageFormat.NV21;
      data = converter.convertToNv21(image);
    }

    return new ImageFrame(data, format, width, height);
  }

  private static byte[] copyYuvPlanes(Image image, ImageFormat format) {
    if (format == ImageFormat.YUV420_NOT_RECOGNIZED) {
      return null;
    }
    byte[] final_data;

    int imageSize = image.getWidth() * image.getHeight();
    int framePos = imageSize;

    // Y takes one byte per pixel and the chroma takes half that. For 640x480 this is 307200 + 2 *
    // 76800 = 460800 bytes.
    final_data = new byte[imageSize + 2 * (imageSize / 4)];

    ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
    ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
    ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

    // Copy y channel
    int rowStride = image.getPlanes()[0].getRowStride();
    if (rowStride == image.getWidth()) {
      yBuffer.get(final_data, 0, framePos);
    } else {
      // Because the row stride can be bigger than image width,
      // the rows are copied one by one, skipping the padding.
      int pos = 0;
      int offset = 0;
      // Each pass copies one row of width bytes and then jumps the source by rowStride. This drops
      // the padding at the end of each row.
      while (pos < framePos) {
        yBuffer.position(offset);
        yBuffer.get(final_data, pos, image.getWidth());
        pos += image.getWidth();
        offset += rowStride;
      }
    }

    GazeLog.logInfo(TAG, "nv21 yuv copy");
    // The chroma copies below start from offset 0 whatever the buffers' earlier positions were.
    vBuffer.position(0);
    uBuffer.position(0);

    if (format == ImageFormat.NV21) {
      // The V plane starts the interleaved VU data; the U plane continues it from its second byte.
      vBuffer.get(final_data, framePos++, 1);
      uBuffer.get(final_data, framePos, uBuffer.remaining());
    } else {
      // The U plane starts the interleaved UV data; the V plane continues it from its second byte.
      uBuffer.get(final_data, framePos++, 1);
      vBuffer.get(final_data, framePos, vBuffer.remaining());
    }

    return final_data;
  }

  /**
   * Returns NV21 or NV12 only when the chroma is interleaved with no row padding. Otherwise it
   * returns YUV420_NOT_RECOGNIZED.
   */
  private static ImageFormat detectFormat(Image image) {
    int width = image.getWidth();

    ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
    ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

    int rowStride = image.getPlanes()[2].getRowStride();
    int pixelStride = image.getPlanes()[2].getPixelStride();

    ImageFormat format = ImageFormat.YUV420_NOT_RECOGNIZED;

    // With padded rows or a pixel stride other than 2, the chroma can't be copied as one block.
    if (pixelStride != 2 || rowStride != width) {
      return format;
    }

    // Check whether the chroma planes share memory by changing a byte in one and reading it in the other.
    try {
      // Matching bytes could be a coincidence. Flipping the byte in V and still seeing it through
      // U shows both buffers view the same memory.
      if (uBuffer.get(0) == vBuffer.get(1)) {
        byte temp = vBuffer.get(1);
        vBuffer.put(1, (byte) ~temp);
        if (uBuffer.get(0) == vBuffer.get(1)) {
          format = ImageFormat.NV21;
        }
        // Put the original byte back so the image data is left unchanged.
        vBuffer.put(1, temp);
      } else if (vBuffer.get(0) == uBuffer.get(1)) {
        byte temp = uBuffer.get(1);
        uBuffer.put(1, (byte) ~temp);
        if (vBuffer.get(0) == uBuffer.get(1)) {
          format = ImageFormat.NV12;
        }
        uBuffer.put(1, temp);
      }
    } catch (ReadOnlyBufferException ignored) {
    }
    return format;
  }

  /**
   * Accessor for width
   */
  public int getWidth() {
    return width;
  }

  /**
   * Accessor for height
   */
  public int getHeight() {
    return height;
  }

  /**
   * Accessor for Format Code.
   */
  public int getFormatCode() {
    return format.getCode();
  }

  /**
   * Accessor for byte array
   */
  public byte[] getData() {
    return data;
  }

  /**
   * One line with the format and the size, for the log.
   */
  public String describe() {
    return format + " " + width + "x" + height;
  }
}
