/*
 * Checks how ImageFrame.fromImage turns a YUV_420_888 image into one packed byte array: luma rows
 * without padding, followed by chroma as NV21 or NV12. Interleaved chroma keeps its order and
 * format, while planar chroma is interleaved V first into NV21.
 */
package camp.visual.libgaze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.Image;

import camp.visual.libgaze.GazeTestSupport.TestImage;
import camp.visual.libgaze.image.ImageFormat;
import camp.visual.libgaze.image.ImageFrame;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFrameTest {
  // 4x2 pixels: 8 luma bytes, 2 x 1 chroma samples each of V and U
  private static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8};

  /** Interleaved chroma: the first plane starts the block and the second one byte later. */
  private static Image interleaved(int yRowStride, byte[] yPlane, byte[] block, boolean vFirst) {
    // Both slices share one block, one byte apart, and have pixel stride 2, so each plane reads
    // every other byte, the way a camera's interleaved chroma does.
    ByteBuffer first = ByteBuffer.wrap(block, 0, block.length - 1).slice();
    ByteBuffer second = ByteBuffer.wrap(block, 1, block.length - 1).slice();
    Image.Plane firstPlane = GazeTestSupport.plane(first, 4, 2);
    Image.Plane secondPlane = GazeTestSupport.plane(second, 4, 2);
    // With vFirst, V (plane 2) starts the block, so the bytes run V, U as in NV21; otherwise U
    // leads, as in NV12.
    return new TestImage(0, 4, 2, GazeTestSupport.plane(yPlane, yRowStride, 1),
            vFirst ? secondPlane : firstPlane, vFirst ? firstPlane : secondPlane);
  }

  @Test
  public void interleavedChromaIsCopiedWithItsFormat() {
    ImageFrame nv21 = ImageFrame.fromImage(interleaved(4, Y, new byte[] {20, 10, 21, 11}, true));
    assertEquals(ImageFormat.NV21.getCode(), nv21.getFormatCode());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, nv21.getData());

    // Row stride 6 puts two pad bytes after the first row; they are dropped, and the last row
    // needs none.
    byte[] padded = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8};
    ImageFrame nv12 = ImageFrame.fromImage(interleaved(6, padded, new byte[] {10, 20, 11, 21}, false));
    assertEquals(ImageFormat.NV12.getCode(), nv12.getFormatCode());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21}, nv12.getData());
  }

  @Test
  public void planarChromaIsConvertedToNv21() {
    Image planar = new TestImage(0, 4, 2, GazeTestSupport.plane(Y, 4, 1),
            GazeTestSupport.plane(new byte[] {10, 11}, 2, 1), GazeTestSupport.plane(new byte[] {20, 21}, 2, 1));
    ImageFrame frame = ImageFrame.fromImage(planar);
    assertEquals(ImageFormat.NV21.getCode(), frame.getFormatCode());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11}, frame.getData());

    // Four luma bytes can't hold 4 x 2 pixels, so the frame has no data.
    Image tooShort = new TestImage(0, 4, 2, GazeTestSupport.plane(new byte[4], 4, 1),
            GazeTestSupport.plane(new byte[] {10, 11}, 2, 1), GazeTestSupport.plane(new byte[] {20, 21}, 2, 1));
    assertNull(ImageFrame.fromImage(tooShort).getData());
  }
}
