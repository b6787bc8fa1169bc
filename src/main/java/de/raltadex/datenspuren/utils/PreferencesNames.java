package de.raltadex.datenspuren.utils;

/**
 * Name of the preference file and the keys in it
 */
public class PreferencesNames {

    public static String getPreferencesName() {
        return "de.raltadex.datenspuren.preferences";
    }

    public static String getIsLoggedIn() {
        return "isLoggedIn";
    }

    public static String getPassphrase() {
        return "passphrase";
    }

    public static String getToken() {
        return "token";
    }

    public static String getTokenSecret() {
        return "tokenSecret";
    }

    public static String getUsername() {
        return "username";
    }

    public static String getStartingDate() {
        return "startingDate";
    }

    public static String getEndingDate() {
        return "endingDate";
    }

    public static String getProcessKilled() {
        return "processKilled";
    }

    public static String getPreferenceTrackApps() {
        return "trackApps";
    }

    public static String getPreferenceTrackSocialInteractions() {
        return "trackSocialInteractions";
    }

    public static String getPreferenceTrackGeoLocation() {
        return "trackGeo";
    }

    public static String getPreferenceTrackSession() {
        return "trackSession";
    }

    public static String getPreferenceTrackQuestionnaires() {
        return "trackQuestionnaires";
    }
}
