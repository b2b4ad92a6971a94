// Stand-in for com.google.android.gms.vision.face.Face of Google Play services' vision API
// (play-services-vision), which runs inside Play services and has no host here.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * A face as the stand-in FaceDetector reports it: looking straight ahead, each eye open (1) or
 * closed (0).
 */
public class Face {

    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final float mLeftEyeOpen;
    private final float mRightEyeOpen;

    public Face(int id, PointF position, float width, float height, float leftEyeOpen, float rightEyeOpen) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mLeftEyeOpen = leftEyeOpen;
        mRightEyeOpen = rightEyeOpen;
    }

    public int getId() {
        return mId;
    }

    /** Top left corner of the face box. */
    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getEulerY() {
        return 0f;
    }

    public float getIsLeftEyeOpenProbability() {
        return mLeftEyeOpen;
    }

    public float getIsRightEyeOpenProbability() {
        return mRightEyeOpen;
    }
}
