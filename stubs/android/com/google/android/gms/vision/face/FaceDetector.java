// Stand-in for com.google.android.gms.vision.face.FaceDetector of Google Play services' vision
// API (play-services-vision), whose face model runs inside Play services and has no host here.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/**
 * Reports one face in every frame, always with id 1: a square half as wide as the frame's shorter
 * side, centred. It does not look at the picture. The builder's options are accepted and ignored.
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
        float size = Math.min(width, height) / 2f;
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(1, new Face(1, new PointF((width - size) / 2, (height - size) / 2), size, size));
        return faces;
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
