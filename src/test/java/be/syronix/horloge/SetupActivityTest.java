package be.syronix.horloge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private static SetupActivity start(String action) {
        return Robolectric.buildActivity(SetupActivity.class, new Intent(action)).setup().get();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }

    private static void assertPicker(Intent i) {
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), ClockWallpaperService.class),
                i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void launcherStartGoesOnToThePickerOnlyOnce() {
        ActivityController<SetupActivity> c =
                Robolectric.buildActivity(SetupActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertNotNull(find(c.get().getWindow().getDecorView(), "Format 24 heures"));
        assertPicker(next());
        c.recreate();
        assertNull(next());
        start("be.syronix.horloge.SETTINGS");
        assertNull(next());
    }

    @Test
    public void launcherStartSkipsThePickerWhileTheWallpaperIsActive() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setWallpaperComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), ClockWallpaperService.class));
        start(Intent.ACTION_MAIN);
        assertNull(next());
    }

    @Test
    public void pickerFallsBackOnTheChooserThenOnAToast() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SetupActivity a = start("be.syronix.horloge.SETTINGS");
        click(a, "Définir comme fond d'écran");
        assertNull(next());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Fonds d'écran animés"));

        Intent chooser = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "android";
        ri.activityInfo.name = "Chooser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(chooser, ri);
        click(a, "Définir comme fond d'écran");
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next().getAction());
    }

    @Test
    public void buttonsOpenThePickerTheClockAndTheScreenSaverSettings() {
        SetupActivity a = start("be.syronix.horloge.SETTINGS");
        click(a, "Définir comme fond d'écran");
        assertPicker(next());
        click(a, "Afficher en plein écran");
        assertEquals(FullscreenActivity.class.getName(), next().getComponent().getClassName());
        click(a, "Choisir comme écran de veille");
        assertEquals("android.settings.DREAM_SETTINGS", next().getAction());

        // The screen saver that those settings list.
        List<ResolveInfo> dreams = a.getPackageManager().queryIntentServices(
                new Intent("android.service.dreams.DreamService").setPackage(a.getPackageName()), 0);
        assertEquals(ClockDreamService.class.getName(), dreams.get(0).serviceInfo.name);
        assertEquals("Horloge RFCL", dreams.get(0).loadLabel(a.getPackageManager()).toString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, "Choisir comme écran de veille");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("« Horloge RFCL »"));
    }

    @Test
    public void settingsAreStoredUnderTheirKeys() {
        SetupActivity a = start("be.syronix.horloge.SETTINGS");
        SharedPreferences p = Settings.prefs(a);
        assertTrue(((CompoundButton) find(a.getWindow().getDecorView(), "Format 24 heures")).isChecked());
        click(a, "Format 24 heures");
        assertFalse(p.getBoolean(Settings.KEY_HOUR24, true));
        assertFalse(Settings.hour24(p));
        click(a, "En bas");
        assertEquals(1, p.getInt(Settings.KEY_CREST, -1));
        assertEquals(1, Settings.crest(p));
        click(a, "Spirale");
        assertEquals(6, p.getInt(Settings.KEY_STYLE, -1));
        assertEquals(5, Settings.style(p));
        click(a, "Toutes, à tour de rôle");
        assertEquals(ClockRenderer.STYLE_ALL, Settings.style(p));
    }

    @Test
    public void outOfRangeStoredValuesFallBack() {
        Settings.prefs(RuntimeEnvironment.getApplication()).edit()
                .putInt(Settings.KEY_STYLE, Settings.STYLE_VALUES.length)
                .putInt(Settings.KEY_CREST, -1).commit();
        SetupActivity a = start("be.syronix.horloge.SETTINGS");
        View root = a.getWindow().getDecorView();
        assertTrue(((CompoundButton) find(root, "Toutes, à tour de rôle")).isChecked());
        assertTrue(((CompoundButton) find(root, "En haut")).isChecked());
        assertEquals(ClockRenderer.STYLE_ALL, Settings.style(Settings.prefs(a)));
        assertEquals(0, Settings.crest(Settings.prefs(a)));
    }
}
