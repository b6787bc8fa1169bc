package de.raltadex.datenspuren.view.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import de.raltadex.datenspuren.models.CalendarBox;
import de.raltadex.datenspuren.view.CalendarChartView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarHelperTest {

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void drawsAFilledMonthWithSmileys() {
        CalendarHelper helper = new CalendarHelper();
        helper.mWeekDays = Arrays.asList("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So");
        helper.mCalendarBoxes = new ArrayList<>();
        // 35 boxes make 5 rows of 7. The first 3 lie outside the month, and only box 10 has a
        // value.
        for (int day = 0; day < 35; day++) {
            CalendarBox box = new CalendarBox();
            box.mX = day % 7;
            box.mY = day / 7;
            box.currentMonth = day >= 3;
            box.mLabel = String.valueOf(day + 1);
            box.mValue = day == 10 ? 0.9f : null;
            helper.mCalendarBoxes.add(box);
        }
        helper.mDailyAverages = new float[]{0.5f, 0, 0, 0, 0, 0, 0};
        helper.mWeeklyAverages = new float[]{0, 0.2f, 0, 0, 0};

        int width = 800;
        Bitmap bitmap = Bitmap.createBitmap(width, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        helper.draw(new Canvas(bitmap), width, 900, paint(Color.YELLOW), paint(Color.BLACK), paint(Color.BLACK),
                mouthPaint(), paint(Color.GRAY), paint(Color.LTGRAY), 5);

        // box 10 (column 3, row 1): its smiley's face
        int boxX = 4 * width / 8 - width / 16;
        // For width 800: boxX = 400 − 50 = 350, boxY = 100 + 100 + 50 + 8 + 50 = 308 (800/96
        // rounds down to 8).
        int boxY = width / 8 + width / 8 + width / 16 + width / 96 + width / 16;
        assertEquals(Color.YELLOW, bitmap.getPixel(boxX, boxY));
        // box 0 lies outside the month: shaded
        assertEquals(Color.LTGRAY, bitmap.getPixel(width / 16 + 20, width / 8 + width / 16 + 40));
        // the daily average of Monday and the weekly average of the second week
        assertEquals(Color.YELLOW, bitmap.getPixel(width / 8 - width / 16, 2 * width / 16 + width / 40));
        // 750: the rightmost column, in the second week's row.
        assertEquals(Color.YELLOW, bitmap.getPixel(width - width / 16, width / 8 + width / 8 + width / 16 + width / 16 + width / 40));
    }

    private static Paint mouthPaint() {
        Paint mouth = paint(Color.RED);
        mouth.setStyle(Paint.Style.STROKE);
        mouth.setStrokeWidth(2);
        return mouth;
    }

    @Test
    public void smileyMouthCurvesUpForHighValuesAndDownForLowOnes() {
        // Rows grow downward. A mouth that curves up has its middle lower, so the row is larger.
        assertTrue(mouthMiddleRow(1f) > mouthMiddleRow(0.5f));
        assertTrue(mouthMiddleRow(0f) < mouthMiddleRow(0.5f));
    }

    /** The lowest row of the mouth straight below the centre of a face of radius 40 at (50, 50) */
    private static int mouthMiddleRow(float value) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        CalendarChartView.drawSmiley(value, 50, 50, 40, new Path(), new Canvas(bitmap), paint(Color.YELLOW),
                paint(Color.BLACK), mouthPaint());
        int row = -1;
        for (int y = 0; y < 100; y++) {
            // Only exact red counts. The last red row is kept, and -1 means no mouth was found on
            // that column.
            if (bitmap.getPixel(50, y) == Color.RED) {
                row = y;
            }
        }
        return row;
    }
}
