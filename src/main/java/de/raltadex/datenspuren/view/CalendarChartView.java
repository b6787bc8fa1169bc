package de.raltadex.datenspuren.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Drawing of the calendar chart's smileys
 */
public class CalendarChartView {

    /**
     * Draws a face at (x, y). value runs from 0 (sad: the mouth curves down) over 0.5 (straight)
     * to 1 (happy: the mouth curves up).
     */
    public static void drawSmiley(float value, float x, float y, float radius, Path path, Canvas canvas,
                                  Paint paintFill, Paint paintBg, Paint paintMouth) {
        canvas.drawCircle(x, y, radius, paintFill);
        canvas.drawCircle(x - radius / 3, y - radius / 3, radius / 8, paintBg);
        canvas.drawCircle(x + radius / 3, y - radius / 3, radius / 8, paintBg);

        // The bend is clamped to at most half the radius either way, so values outside 0..1 draw
        // like 0 or 1. Canvas y grows downward, so a positive curve lowers the middle below the
        // raised ends into a smile. For example, value 0.75 and radius 20 give curve 5: the ends
        // sit 2.5 above mouthY and the control point 5 below it.
        float curve = Math.max(-0.5f, Math.min(0.5f, value - 0.5f)) * radius;
        float mouthY = y + radius / 3;
        // The path is shared between calls, so the previous mouth has to be cleared first.
        path.reset();
        path.moveTo(x - radius / 2, mouthY - curve / 2);
        path.quadTo(x, mouthY + curve, x + radius / 2, mouthY - curve / 2);
        canvas.drawPath(path, paintMouth);
    }
}
