// Stand-in for com.google.android.gms.vision.Tracker of Google Play services' vision API
// (play-services-vision), which runs inside Play services and has no host here.
package com.google.android.gms.vision;

/**
 * Follows one detected item over successive frames. MultiProcessor calls these methods.
 */
public abstract class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
