package de.raltadex.datenspuren.view.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import de.raltadex.datenspuren.models.CalendarBox;
import de.raltadex.datenspuren.view.CalendarChartView;

import java.util.List;

public class CalendarHelper {
    List<CalendarBox> mCalendarBoxes;
    List<String> mWeekDays;
    float[] mDailyAverages;
    float[] mWeeklyAverages;

    /**
     * The base of the view is its width, so all paddings, margins and the like are calculated on the base
     * of the width. The height is only used for the length of the vertical lines.
     */
    public void draw(Canvas canvas, int width, int height, Paint paintFill, Paint paintText, Paint paintBg,
                     Paint paintMouth, Paint paintLine, Paint paintFillLight, float textMiddle) {
        int offset = width / 16;
        float originalTextSize = paintText.getTextSize();
        // The header text size is set on the shared paint, so it has to be restored below before
        // the box labels are drawn.
        paintText.setTextSize(width / 20);
        paintText.setTextAlign(Paint.Align.CENTER);

        // draw the week days
        for (int x = 0; x < mWeekDays.size(); x++) {
            // Day headers are centred in columns 2 * offset wide (width / 8), so seven days fill
            // seven of the eight columns.
            canvas.drawText(mWeekDays.get(x), x * 2 * offset + offset, width / 20, paintText);
        }

        paintText.setTextSize(originalTextSize);
        paintText.setTextAlign(Paint.Align.RIGHT);
        // draw the calendar boxes
        for (CalendarBox calendarBox : mCalendarBoxes) {
            // Each grid cell is width / 8 wide; with width 800, a box at mX 2 has its right edge
            // at 300 and starts at 200.
            int middleX = (calendarBox.mX + 1) * width / 8;
            int middleY = calendarBox.mY * width / 8 + width / 8;

            if (!calendarBox.currentMonth) {
                // shade boxes outside the current month
                canvas.drawRect(middleX - width / 8, middleY + offset, middleX,
                        middleY + offset + width / 8, paintFillLight);
            }

            // The horizontal line is drawn only for boxes in column 0, giving one line per week
            // row.
            if (calendarBox.mX % 7 == 0) {
                // draw horizontal line between the weeks
                canvas.drawLine(0, middleY + offset, width, middleY + offset, paintLine);
            }

            // The vertical line is drawn only for boxes in row 0, giving one line per day column,
            // running down to the full height.
            if (calendarBox.mY % 7 == 0) {
                // draw vertical line between the days
                canvas.drawLine(middleX, offset - width / 20, middleX, height, paintLine);
            }

            canvas.drawText(calendarBox.mLabel, middleX - width / 96, middleY - 2 * textMiddle + width / 96 + offset,
                    paintText);
            if (calendarBox.mValue != null) {
                // draw smiley
                CalendarChartView.drawSmiley(calendarBox.mValue, middleX - width / 16,
                        middleY + width / 16 + width / 96 + offset, width / 20, new Path(), canvas, paintFill,
                        paintBg, paintMouth);
            }
        }

        // draw a line between the averages and the calendar
        canvas.drawLine(0, width / 8 - width / 96 + offset, width, width / 8 - width / 96 + offset, paintLine);

        // draw the daily average smileys below the week days
        for (int x = 0; x < mDailyAverages.length; x++) {
            if (mDailyAverages[x] > 0) {
                CalendarChartView.drawSmiley(mDailyAverages[x], (x + 1) * width / 8 - offset, 2 * offset,
                        width / 20, new Path(), canvas, paintFill, paintBg, paintMouth);
            }
        }

        // draw the weekly smileys
        for (int x = 0; x < mWeeklyAverages.length; x++) {
            // The eighth column, right of the days, holds the weekly smileys, one per row.
            if (mWeeklyAverages[x] > 0) {
                // only weeks with a positive average get a smiley
                CalendarChartView.drawSmiley(mWeeklyAverages[x], 8 * width / 8 - width / 16,
                        x * width / 8.0f + width / 8 + width / 16 + offset,
                        width / 20, new Path(), canvas, paintFill, paintBg, paintMouth);
            }
        }
    }
}
