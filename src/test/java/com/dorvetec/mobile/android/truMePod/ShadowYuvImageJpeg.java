package com.dorvetec.mobile.android.truMePod;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Robolectric leaves YuvImage.compressToJpeg native and empty, so the app's face-crop paths
 * (NV21 frame → JPEG → Bitmap) would get nothing. This converts the NV21 rectangle to ARGB and
 * compresses it with Bitmap.compress, as the device's encoder would.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

    @RealObject private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int height = realYuvImage.getHeight();
        int w = rectangle.width(), h = rectangle.height();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = rectangle.left + x, py = rectangle.top + y;
                int luma = (nv21[py * width + px] & 0xff) - 16;
                int uv = width * height + (py / 2) * ((width + 1) / 2) * 2 + (px / 2) * 2;
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int c = 298 * Math.max(luma, 0);
                argb[y * w + x] = 0xff000000 | clamp((c + 409 * v + 128) >> 8) << 16
                        | clamp((c - 100 * u - 208 * v + 128) >> 8) << 8 | clamp((c + 516 * u + 128) >> 8);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }
}
