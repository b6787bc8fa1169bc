package de.raltadex.datenspuren.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

public class AccessibilityRunningChecker {

    /**
     * Reads the system's list of enabled accessibility services instead of asking the
     * AccessibilityManager, which only knows services that are bound already.
     */
    public static boolean isAccessibilityServiceEnabledHacky(Context context, Class<?> service) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName wanted = new ComponentName(context, service);
        for (String name : enabled.split(":")) {
            if (wanted.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
