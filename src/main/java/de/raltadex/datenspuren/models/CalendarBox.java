package de.raltadex.datenspuren.models;

/**
 * One day of the calendar chart: its column and row, its label and its value (null: no smiley)
 */
public class CalendarBox {
    public int mX;
    public int mY;
    public boolean currentMonth;
    public String mLabel;
    public Float mValue;
}
