// Host stand-in: Robolectric has no native code for YuvImage.compressToJpeg (it returns false and
// writes nothing). This shadow encodes an NV21 image as JPEG: NV21 to ARGB, then Bitmap.compress.
// robolectric.properties registers it for the tests and the start.
package host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Android also encodes YUY2; here any format but NV21 gives false and writes nothing.
        if (realImage.getYuvFormat() != ImageFormat.NV21)
            return false;
        byte[] yuv = realImage.getYuvData();
        int frameWidth = realImage.getWidth();
        int chromaStart = frameWidth * realImage.getHeight();
        // Unchecked here: a rectangle outside the image overruns the array, where Android throws
        // IllegalArgumentException.
        int width = rectangle.width();
        int height = rectangle.height();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y = rectangle.top + row;
            for (int column = 0; column < width; column++) {
                int x = rectangle.left + column;
                int luma = Math.max((yuv[y * frameWidth + x] & 0xff) - 16, 0);
                int chroma = chromaStart + (y / 2) * frameWidth + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                int red = clamp(1.164f * luma + 1.596f * v);
                int green = clamp(1.164f * luma - 0.813f * v - 0.391f * u);
                int blue = clamp(1.164f * luma + 2.018f * u);
                argb[row * width + column] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.min(255, Math.max(0, Math.round(value)));
    }
}
