package de.raltadex.datenspuren.view.helpers;

public class DateTimeHelper {
    /**
     * Any remainder under a minute is dropped; 3725 gives "1h 2m" and 59 gives "0m".
     */
    public static String secondsToHourMinute(int seconds) {
        if (seconds / 3600 == 0) {
            // show only minutes
            return String.format("%dm", seconds % 3600 / 60);
        } else {
            // show both hours and minutes
            return String.format("%dh %dm", seconds / 3600, seconds % 3600 / 60);
        }
    }
}
