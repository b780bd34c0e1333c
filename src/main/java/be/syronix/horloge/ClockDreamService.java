package be.syronix.horloge;

import android.service.dreams.DreamService;

/**
 * Écran de veille : l'horloge animée en plein écran (ClockView).
 */
public class ClockDreamService extends DreamService {

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFullscreen(true);
        // The view starts its tick when attached and stops it when detached with the dream.
        setContentView(new ClockView(this));
    }
}
