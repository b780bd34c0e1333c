package be.syronix.horloge;

import android.content.Context;
import android.content.SharedPreferences;

/** Préférences partagées entre le configurateur et le fond d'écran animé. */
final class Settings {

    private Settings() {}

    /**
     * The same keys name the stored values and are matched in the wallpaper's change listener.
     */
    static final String KEY_HOUR24 = "hour24";
    static final String KEY_STYLE  = "style";
    static final String KEY_CREST  = "crest";

    /** Position du blason : 0 = en haut, 1 = en bas, 2 = masqué. */
    static final String[] CREST_NAMES = {
            "En haut", "En bas", "Masqué"
    };

    /** Libellés affichés dans l'écran de réglages, dans l'ordre. */
    static final String[] STYLE_NAMES = {
            "Toutes, à tour de rôle",
            "Vague",
            "Ondulation depuis le centre",
            "Fermeture éclair",
            "Éventail",
            "Contre-rotation",
            "Spirale",
            "Arcs concentriques",
            "Éventail parallèle"
    };

    /** Style transmis au ClockRenderer pour chaque libellé de STYLE_NAMES ; -1 = toutes, à tour de rôle. */
    static final int[] STYLE_VALUES = {
            ClockRenderer.STYLE_ALL, 0, 1, 2, 3, 4, 5, 7, 8
    };

    static SharedPreferences prefs(Context ctx) {
        // Every reader and writer must go through this one private file so the settings screen,
        // the view and the wallpaper see the same values.
        return ctx.getSharedPreferences("horloge", Context.MODE_PRIVATE);
    }

    static boolean hour24(SharedPreferences p) {
        return p.getBoolean(KEY_HOUR24, true);
    }

    static int styleIndex(SharedPreferences p) {
        int v = p.getInt(KEY_STYLE, 0);
        // An out-of-range stored index falls back to 0, which maps to -1 (all styles in turn).
        return (v < 0 || v >= STYLE_VALUES.length) ? 0 : v;
    }

    static int crest(SharedPreferences p) {
        int v = p.getInt(KEY_CREST, 0);
        // An out-of-range value falls back to 0, the top position.
        return (v < 0 || v >= CREST_NAMES.length) ? 0 : v;
    }

    /**
     * The stored value is an index into STYLE_VALUES, not a style. STYLE_NAMES and STYLE_VALUES
     * must keep the same length and order.
     */
    static int style(SharedPreferences p) {
        return STYLE_VALUES[styleIndex(p)];
    }
}
