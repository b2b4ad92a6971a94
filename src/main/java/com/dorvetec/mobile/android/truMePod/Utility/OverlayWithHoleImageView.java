package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Dims the camera preview except for a round-cornered hole, which shows where the face should be.
 * A corner radius of half the hole's width makes the hole a circle.
 */
public class OverlayWithHoleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF circleRect;
    private int cornerRadius;

    public OverlayWithHoleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99000000);
    }

    public void setCircle(RectF rect, int cornerRadius) {
        this.circleRect = rect;
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circleRect != null) {
            path.addRoundRect(circleRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }
}
