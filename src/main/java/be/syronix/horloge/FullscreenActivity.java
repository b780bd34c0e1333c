/*
 * Standalone activity that shows the clock view full screen with the status and navigation bars
 * hidden in sticky immersive mode and the screen kept on. A tap on the clock, or the center, Enter
 * or Menu key, opens the settings screen.
 */
package be.syronix.horloge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Application autonome : heure animée en plein écran (immersif), touche vers les réglages.
 */
public class FullscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN); // écran allumé, sans barre de statut

        final ClockView clock = new ClockView(this);
        // Sticky immersive mode lets a swipe reveal the bars briefly, after which they hide again,
        // while the layout stays stable.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        clock.setSystemUiVisibility(flags);

        clock.setOnClickListener(v -> openSettings());
        clock.setFocusable(true);

        setContentView(clock);
    }

    private void openSettings() {
        // SetupActivity gets a custom action here rather than ACTION_MAIN, so its launcher-only
        // jump to the wallpaper picker is skipped.
        startActivity(new Intent(this, SetupActivity.class)
                .setAction("be.syronix.horloge.SETTINGS"));
    }

    // Touche centrale, Entrée ou Menu -> réglages.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_MENU) {
            openSettings();
            // Returning true consumes these keys. All other keys, including Back, go to the
            // default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
