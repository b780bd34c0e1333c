/*
 * Full-screen view that keeps the ClockRenderer clock moving while the view is attached to a
 * window, and keeps the screen on. A tick that reposts itself reads the 24-hour and style
 * preferences, then syncs and steps the renderer. It asks for a redraw only while an animation
 * runs or on the step just after one ends. onDraw lays the renderer out for the current size and
 * crest position before drawing. Attaching starts the tick, and detaching stops it before the
 * renderer is released.
 */
package be.syronix.horloge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.View;

/**
 * Vue plein écran de l'horloge animée.
 * L'animation elle-même est entièrement déléguée à {@link ClockRenderer}.
 */
public class ClockView extends View {

    private final ClockRenderer renderer;
    private final SharedPreferences prefs;
    private boolean running;

    /**
     * After each run the tick posts itself again, so start() creates one chain that lasts until
     * stop() or running turns false.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            boolean wasAnimating = renderer.isAnimating();
            renderer.sync(Settings.hour24(prefs), Settings.style(prefs), false);
            renderer.step();
            // Checking wasAnimating also redraws on the step where an animation ends, so its final
            // frame is shown.
            if (renderer.isAnimating() || wasAnimating) invalidate();
            // 16 ms pendant une animation, sinon attente jusqu'à la prochaine seconde pile.
            long wait;
            if (renderer.isAnimating()) {
                wait = 16;
            } else {
                long now = System.currentTimeMillis();
                // Wakes 20 ms past the next whole second. For example, when now % 1000 is 730 the
                // wait is 290 ms, and exactly on a second it is 1020 ms.
                wait = 1000 - now % 1000 + 20;
            }
            postDelayed(this, wait);
        }
    };

    public ClockView(Context ctx) {
        super(ctx);
        renderer = new ClockRenderer(ctx);
        prefs = Settings.prefs(ctx);
        setKeepScreenOn(true);
    }

    public void start() {
        // The running flag stops a second start() call from launching a parallel tick chain.
        if (!running) {
            running = true;
            post(tick);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping first ensures that no queued tick steps the renderer after release().
        stop();
        renderer.release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) return;
        renderer.layout(getWidth(), getHeight(), Settings.crest(prefs));
        renderer.draw(canvas);
    }
}
