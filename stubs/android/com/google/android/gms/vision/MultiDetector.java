// Stand-in for com.google.android.gms.vision.MultiDetector of Google Play services' vision API
// (play-services-vision), which runs inside Play services and has no host here.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each frame to every detector added, each with its own processor.
 */
public class MultiDetector extends Detector<Object> {

    private final List<Detector<?>> mDetectors = new ArrayList<>();

    private MultiDetector() {
    }

    @Override
    public SparseArray<Object> detect(Frame frame) {
        SparseArray<Object> all = new SparseArray<>();
        for (Detector<?> detector : mDetectors) {
            SparseArray<?> items = detector.detect(frame);
            for (int i = 0; i < items.size(); i++) {
                all.put(items.keyAt(i), items.valueAt(i));
            }
        }
        return all;
    }

    @Override
    public void receiveFrame(Frame frame) {
        for (Detector<?> detector : mDetectors) {
            detector.receiveFrame(frame);
        }
    }

    @Override
    public void release() {
        for (Detector<?> detector : mDetectors) {
            detector.release();
        }
    }

    public static class Builder {
        private final MultiDetector mMultiDetector = new MultiDetector();

        public Builder add(Detector<?> detector) {
            mMultiDetector.mDetectors.add(detector);
            return this;
        }

        public MultiDetector build() {
            return mMultiDetector;
        }
    }
}
