package camp.visual.libgaze.image;

/*
 * ImageFormat
 *
 * Pixel formats of image data, each with the code passed to native code.
 */
public enum ImageFormat {
  NV21,
  NV12,
  RGB,
  BGRA,
  YUV420_NOT_RECOGNIZED;


  /**
   * Codes don't follow declaration order. NV12 is 1 even though NV21 is declared first.
   */
  public int getCode() {
    switch (this) {
      case NV12:
        return 1;
      case NV21:
        return 2;
      case RGB:
        return 3;
      case BGRA:
        return 4;
      case YUV420_NOT_RECOGNIZED:
        return -1;
      default:
        return -2;

    }
  }
}
