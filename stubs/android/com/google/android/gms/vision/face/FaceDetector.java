// Stand-in for com.google.android.gms.vision.face.FaceDetector of Google Play services' vision
// API (play-services-vision), whose face model runs inside Play services and has no host here.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/**
 * Reads the picture by one rule. The border colour is the colour of the top left pixel; the face
 * box is the bounding box of the pixels that differ from it (none: no face). Each eye is open when
 * its area, the upper half of the box, left or right as the picture shows it, holds a dark pixel.
 * A face in view has id 1 and looks straight ahead. The builder's options are accepted and ignored.
 */
public final class FaceDetector extends Detector<Face> {

    public static final int FAST_MODE = 0;
    public static final int ACCURATE_MODE = 1;
    public static final int ALL_CLASSIFICATIONS = 1;

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        int[] pixels = new int[width * height];
        frame.getBitmap().getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (difference(pixels[y * width + x], pixels[0]) > 48) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        if (right >= 0) {
            int middleX = (left + right + 1) / 2, middleY = (top + bottom + 1) / 2;
            faces.put(1, new Face(1, new PointF(left, top), right - left + 1, bottom - top + 1,
                    holdsDark(pixels, width, left, top, middleX, middleY) ? 1f : 0f,
                    holdsDark(pixels, width, middleX, top, right + 1, middleY) ? 1f : 0f));
        }
        return faces;
    }

    /** The sum of the red, green and blue differences of two colours. */
    private static int difference(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /** Whether the area from (left, top) to before (right, bottom) holds a pixel darker than 64 on average. */
    private static boolean holdsDark(int[] pixels, int width, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = pixels[y * width + x];
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 64) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
