package de.raltadex.datenspuren.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces from assets/fonts, each loaded once
 */
public class FontsUtils {
    private static Typeface latoRegular;
    private static Typeface latoLight;

    public static synchronized Typeface LATO_REGULAR(Context context) {
        if (latoRegular == null) {
            latoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        }
        return latoRegular;
    }

    public static synchronized Typeface LATO_LIGHT(Context context) {
        if (latoLight == null) {
            latoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
        }
        return latoLight;
    }
}
