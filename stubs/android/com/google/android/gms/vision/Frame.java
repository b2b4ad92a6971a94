// Stand-in for com.google.android.gms.vision.Frame of Google Play services' vision API
// (play-services-vision), which runs inside Play services and has no host here.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One camera frame, held as a Bitmap. getGrayscaleImageData gives the frame as NV21 bytes, the
 * format a device camera delivers, since callers wrap that buffer in a YuvImage.
 */
public class Frame {

    private Bitmap mBitmap;
    private final Metadata mMetadata = new Metadata();

    private Frame() {
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public ByteBuffer getGrayscaleImageData() {
        int width = mMetadata.mWidth;
        int height = mMetadata.mHeight;
        int[] pixels = new int[width * height];
        mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Y plane, then one V,U pair for each 2x2 block.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return ByteBuffer.wrap(nv21);
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap image) {
            mFrame.mBitmap = image;
            mFrame.mMetadata.mWidth = image.getWidth();
            mFrame.mMetadata.mHeight = image.getHeight();
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }
}
