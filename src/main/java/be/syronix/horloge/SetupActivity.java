/*
 * Settings screen built entirely in code. It offers to set the live wallpaper, open the
 * full-screen clock or open the screen-saver settings, and it edits the 24-hour, crest and
 * animation-style preferences that the clock view and wallpaper read. Each control is set from the
 * stored value before its listener is attached, and each change is written straight to the shared
 * preferences. On a fresh launch from the launcher while this wallpaper is not active, it goes
 * directly to the wallpaper picker.
 */
package be.syronix.horloge;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Écran de réglages : format 24h, style d'animation, activation du fond d'écran animé.
 */
public class SetupActivity extends Activity {

    /**
     * Navy is used for the title, labels and secondary buttons, and red for the main wallpaper
     * button.
     */
    static final int NAVY = Color.rgb(0x16, 0x2E, 0xA8);
    static final int RED  = Color.rgb(0xE2, 0x1A, 0x18);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        final SharedPreferences prefs = Settings.prefs(this);
        // Density converts dp to pixels. At density 2.0, pad is 40 px and the root's top padding
        // is 80 px.
        final float dp = getResources().getDisplayMetrics().density;
        final int pad = (int) (20 * dp);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad * 2, pad, pad);

        TextView title = new TextView(this);
        title.setText("Horloge RFCL");
        title.setTextSize(28);
        title.setTextColor(NAVY);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title);

        TextView intro = new TextView(this);
        intro.setText("Fond d'écran animé : à chaque minute, les aiguilles dansent puis forment l'heure.");
        intro.setTextSize(15);
        intro.setGravity(Gravity.CENTER_HORIZONTAL);
        intro.setPadding(0, (int) (8 * dp), 0, pad);
        root.addView(intro);

        // Bouton principal : ouvrir le choix du fond d'écran.
        Button setWall = new Button(this);
        setWall.setText("Définir comme fond d'écran");
        setWall.setTextColor(Color.WHITE);
        // A plain background color replaces the button's default background drawable.
        setWall.setBackgroundColor(RED);
        setWall.setPadding(pad, pad / 2, pad, pad / 2);
        setWall.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openWallpaperPicker(); }
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (56 * dp));
        root.addView(setWall, blp);

        // Bouton secondaire : ouvrir l'application en plein écran.
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (52 * dp));
        flp.topMargin = (int) (10 * dp);
        Button fs = new Button(this);
        fs.setText("Afficher en plein écran");
        fs.setTextColor(Color.WHITE);
        fs.setBackgroundColor(NAVY);
        fs.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SetupActivity.this, FullscreenActivity.class));
            }
        });
        root.addView(fs, flp);

        // Bouton : ouvrir les réglages de l'écran de veille.
        Button dream = new Button(this);
        dream.setText("Choisir comme écran de veille");
        dream.setTextColor(Color.WHITE);
        dream.setBackgroundColor(NAVY);
        dream.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Launched by action string. If no activity handles it, startActivity throws
                    // and the toast gives the manual path instead.
                    startActivity(new Intent("android.settings.DREAM_SETTINGS"));
                } catch (Exception e) {
                    Toast.makeText(SetupActivity.this,
                            "Paramètres > Affichage > Écran de veille, puis choisis « Horloge RFCL ».",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (52 * dp));
        dlp.topMargin = (int) (10 * dp);
        root.addView(dream, dlp);

        // Réglage : 24 h.
        Switch h24 = new Switch(this);
        h24.setText("Format 24 heures");
        h24.setTextSize(17);
        // Set before the listener is attached, so restoring the stored value does not write it
        // back.
        h24.setChecked(Settings.hour24(prefs));
        h24.setPadding(0, pad, 0, pad / 2);
        h24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                // The wallpaper engine listens for this key and resyncs as soon as the change is
                // applied.
                prefs.edit().putBoolean(Settings.KEY_HOUR24, checked).apply();
            }
        });
        root.addView(h24);

        // Réglage : position du blason.
        TextView crestLabel = new TextView(this);
        crestLabel.setText("Blason");
        crestLabel.setTextSize(17);
        crestLabel.setTextColor(NAVY);
        crestLabel.setPadding(0, pad / 2, 0, 0);
        root.addView(crestLabel);

        RadioGroup crests = new RadioGroup(this);
        crests.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < Settings.CREST_NAMES.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Ids 2000 + index map each button back to its crest position, so choosing "En bas"
            // gives id 2001 and stores 1. Styles use base 1000, so the two groups never share an
            // id.
            rb.setId(2000 + i);
            rb.setText(Settings.CREST_NAMES[i]);
            rb.setTextSize(16);
            rb.setPadding(0, 0, pad, 0);
            crests.addView(rb);
        }
        // Settings.crest turns an out-of-range stored value into 0, so the id checked here always
        // exists.
        crests.check(2000 + Settings.crest(prefs));
        crests.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                // Installed after check(), so the initial selection is not saved again.
                prefs.edit().putInt(Settings.KEY_CREST, id - 2000).apply();
            }
        });
        root.addView(crests);

        TextView crestHint = new TextView(this);
        crestHint.setText("Sur l'écran de verrouillage, l'heure du téléphone s'affiche en haut : "
                + "choisis « En bas » si elle cache le blason.");
        crestHint.setTextSize(13);
        root.addView(crestHint);

        // Réglage : style d'animation.
        TextView label = new TextView(this);
        label.setText("Animation");
        label.setTextSize(17);
        label.setTextColor(NAVY);
        label.setPadding(0, pad / 2, 0, 0);
        root.addView(label);

        RadioGroup styles = new RadioGroup(this);
        for (int i = 0; i < Settings.STYLE_NAMES.length; i++) {
            RadioButton rb = new RadioButton(this);
            // The stored value is the index into STYLE_NAMES, which Settings.style maps through
            // STYLE_VALUES to the renderer's style.
            rb.setId(1000 + i);
            rb.setText(Settings.STYLE_NAMES[i]);
            rb.setTextSize(16);
            styles.addView(rb);
        }
        // styleIndex falls back to 0 when the stored index is out of range, which selects the
        // first entry.
        styles.check(1000 + Settings.styleIndex(prefs));
        styles.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                // Stores the list index, not the renderer value. For example, "Spirale" at index 6
                // stores 6, which Settings.style maps to renderer style 5.
                prefs.edit().putInt(Settings.KEY_STYLE, id - 1000).apply();
            }
        });
        root.addView(styles);

        TextView hint = new TextView(this);
        hint.setText("Les changements s'appliquent à la minute suivante.");
        hint.setTextSize(13);
        hint.setPadding(0, pad, 0, 0);
        root.addView(hint);

        // The scroll view wraps the whole column, so the nine style choices and the controls below
        // them stay reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(root);
        setContentView(scroll);

        // Lancement depuis le lanceur sans fond d'écran actif : enchaîne directement sur le choix du fond d'écran.
        if (state == null && !isActive() && getIntent() != null
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // state == null skips this on recreation, such as rotation. The ACTION_MAIN check
            // skips it when the screen is opened from the full-screen clock, whose intent carries
            // a different action.
            openWallpaperPicker();
        }
    }

    /**
     * Reports whether the current wallpaper is a live wallpaper from this package. Any exception
     * counts as not active, which lets the launcher path open the picker.
     */
    private boolean isActive() {
        try {
            WallpaperManager wm = WallpaperManager.getInstance(this);
            WallpaperInfo info = wm.getWallpaperInfo();
            // A static wallpaper has no WallpaperInfo, so null also counts as not active.
            return info != null && getPackageName().equals(info.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    private void openWallpaperPicker() {
        // Asks the system to preview this package's wallpaper service directly.
        Intent direct = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        direct.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(this, ClockWallpaperService.class));
        try {
            startActivity(direct);
        } catch (Exception e) {
            try {
                // Fallback when no activity handles the direct request: the generic live-wallpaper
                // list, where the user must pick the clock.
                startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
            } catch (Exception e2) {
                Toast.makeText(this,
                        "Ouvre Fond d'écran > Fonds d'écran animés et choisis « Horloge RFCL ».",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
