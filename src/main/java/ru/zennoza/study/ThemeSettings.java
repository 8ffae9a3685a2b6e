/*
 * Keeps the theme mode and the dark palette in the "MainActivity" preferences, decides whether
 * dark colours apply, and colours the system bars. Stored palette names are checked against
 * PALETTES, and a name's position there selects its COLORS row, so readers always get a valid
 * entry.
 */
package ru.zennoza.study;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

final class ThemeSettings {
    /**
     * The order must match the rows of COLORS, since a name's index picks its colour pair.
     */
    static final String[] PALETTES = {"classic", "graphite", "midnight", "sepia", "ink"};
    // Первый цвет – фон страницы, второй – поверхность
    private static final int[][] COLORS = {
            {0xFF171E27, 0xFF242E38}, {0xFF141619, 0xFF1D2025},
            {0xFF0D1424, 0xFF152036}, {0xFF1A1713, 0xFF25211B},
            {0xFF0F0F14, 0xFF18181F}
    };

    static String mode(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("themeMode", "system");
    }

    static String palette(Context context) {
        String value = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("darkPalette", "classic");
        // An unknown stored name falls back to "classic", so darkPage and darkSurface never index
        // with -1.
        return index(value) < 0 ? "classic" : value;
    }

    private static int index(String palette) {
        for (int i = 0; i < PALETTES.length; i++) if (PALETTES[i].equals(palette)) return i;
        return -1;
    }

    static int darkPage(Context context) { return COLORS[index(palette(context))][0]; }
    static int darkSurface(Context context) { return COLORS[index(palette(context))][1]; }

    static void setMode(Context context, String mode) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        // Accepts "dark" (which uses the first palette), any later palette name (dark with that
        // palette), "system" or "light". Anything else returns without writing.
        if (mode.equals("dark")) {
            editor.putString("themeMode", "dark").putString("darkPalette", "classic");
        } else if (index(mode) > 0) {
            editor.putString("themeMode", "dark").putString("darkPalette", mode);
        } else if (mode.equals("system") || mode.equals("light")) {
            editor.putString("themeMode", mode);
        } else return;
        editor.apply();
    }

    static boolean dark(Context context) {
        String mode = mode(context);
        // && binds tighter than ||. The result is dark when dark is forced, or when the mode
        // follows the system and the configuration reports night mode; "light" is never dark.
        return mode.equals("dark") || mode.equals("system")
                && (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    static void window(Activity activity, boolean dark) {
        // Uses the first palette's page and surface colours for the bars.
        window(activity, dark, COLORS[0][0], COLORS[0][1]);
    }

    static void window(Activity activity, boolean dark, int darkStatus, int darkNavigation) {
        activity.getWindow().setStatusBarColor(dark ? darkStatus : 0xFFF3EEDF);
        activity.getWindow().setNavigationBarColor(dark
                ? darkNavigation
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0xFFFFFDF5 : 0xFF242E38));
        int flags = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (!dark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
