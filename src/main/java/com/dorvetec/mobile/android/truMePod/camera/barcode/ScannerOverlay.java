/*
 * Outlines a white square centred in the view, working out its size and position from the view's
 * current size each time it draws; the paint is set up once in the constructor, so onDraw
 * allocates nothing.
 */
package com.dorvetec.mobile.android.truMePod.camera.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the scan frame: a white square, two thirds of the shorter side, in the middle of the view.
 */
public class ScannerOverlay extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScannerOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        // Turns 4 dp into pixels, e.g. 11 px at density 2.75; the stroke is centred on the
        // square's edge.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses float maths, so a 1080 × 1920 view gives side 720, left 180 and top 600; before
        // layout both sizes are 0 and the square shrinks to a point.
        float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, mPaint);
    }
}
