/*
 * Draws a round 120-pixel avatar with a person's initials and sets it on an ImageView. The circle
 * colour comes from the hash of the trimmed name, so the same name always gets the same colour.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import java.util.Locale;

public class InitialsThumbnailUtility {

    /**
     * Bitmap edge in pixels; the text size is 40% of it, 48 px.
     */
    private static final int SIZE = 120;
    private static final int[] COLORS = {
            Color.parseColor("#1E88E5"), Color.parseColor("#43A047"), Color.parseColor("#E53935"),
            Color.parseColor("#8E24AA"), Color.parseColor("#FB8C00"), Color.parseColor("#00897B"),
            Color.parseColor("#3949AB"), Color.parseColor("#6D4C41")
    };

    /**
     * Draws up to two initials (first letters of the first two words) in white on a circle whose
     * colour is picked from the name, and sets it on the view. A null or blank name gives "?".
     */
    public static void setInitialThumbnail(Context context, ImageView imageView, String name) {
        String initials = getInitials(name);
        // hashCode can be negative, so the remainder lies between -7 and 7 and Math.abs maps it to
        // 0 to 7, e.g. -3 becomes index 3. A null name hashes "", whose hash is 0, giving the
        // first colour.
        int color = COLORS[Math.abs((name == null ? "" : name.trim()).hashCode() % COLORS.length)];

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(color);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, circlePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(SIZE * 0.4f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        textPaint.getTextBounds(initials, 0, initials.length(), bounds);
        // drawText takes the baseline as y, so adding half the text's bound height lowers the
        // letters to sit about centred vertically.
        canvas.drawText(initials, SIZE / 2f, SIZE / 2f + bounds.height() / 2f, textPaint);

        imageView.setImageBitmap(bitmap);
    }

    private static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        // Stops at two letters; a single word gives one, e.g. "ana" gives "A".
        for (int i = 0; i < parts.length && sb.length() < 2; i++) {
            sb.append(parts[i].charAt(0));
        }
        // Locale.US keeps upper-casing free of locale rules such as the Turkish dotted I.
        return sb.toString().toUpperCase(Locale.US);
    }
}
