// Stand-in for com.google.android.gms.vision.MultiProcessor of Google Play services' vision API
// (play-services-vision), which runs inside Play services and has no host here.
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Keeps one tracker per item id: a new id gets a tracker from the factory and onNewItem, every
 * frame with the id gives onUpdate, a frame without it onMissing, and after more than
 * MAX_GAP_FRAMES missing frames in a row the tracker gets onDone and is dropped.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final SparseArray<TrackerState<T>> mTrackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            if (mTrackers.get(id) == null) {
                TrackerState<T> state = new TrackerState<>();
                state.tracker = mFactory.create(items.valueAt(i));
                state.tracker.onNewItem(id, items.valueAt(i));
                mTrackers.put(id, state);
            }
        }
        for (int i = mTrackers.size() - 1; i >= 0; i--) {
            TrackerState<T> state = mTrackers.valueAt(i);
            T item = items.get(mTrackers.keyAt(i));
            if (item != null) {
                state.missedFrames = 0;
                state.tracker.onUpdate(detections, item);
            } else if (++state.missedFrames > MAX_GAP_FRAMES) {
                state.tracker.onDone();
                mTrackers.removeAt(i);
            } else {
                state.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < mTrackers.size(); i++) {
            mTrackers.valueAt(i).tracker.onDone();
        }
        mTrackers.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }

    private static class TrackerState<T> {
        Tracker<T> tracker;
        int missedFrames;
    }
}
