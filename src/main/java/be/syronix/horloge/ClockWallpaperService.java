/*
 * Live wallpaper whose engine draws the ClockRenderer clock onto the wallpaper surface. Each
 * engine loads the shared preferences and listens for changes. A 24-hour change resyncs the
 * renderer and posts a tick at once, and a crest change redraws immediately. While the wallpaper
 * is visible, the tick syncs and steps the renderer, draws when needed, and reschedules itself
 * every 16 ms during an animation or just after the next whole second otherwise. Hiding the
 * wallpaper, losing the surface or destroying the engine cancels the tick.
 */
package be.syronix.horloge;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;

/**
 * Fond d'écran animé : dessine l'horloge (ClockRenderer), rafraîchie chaque seconde,
 * ou toutes les 16 ms pendant une animation.
 */
public class ClockWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ClockEngine();
    }

    private class ClockEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private ClockRenderer renderer;
        private SharedPreferences prefs;
        private boolean visible;
        /**
         * Looked up by reflection only on API 28 and above. It stays null when absent, and
         * drawFrame clears it after a failed call.
         */
        private Method lockHardware; // API 28+

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The tick is posted from several callbacks (visibility, surface change,
                // preference change). Removing any pending copy first leaves a single chain
                // scheduled.
                handler.removeCallbacks(this);
                if (!visible) return;
                boolean wasAnimating = renderer.isAnimating();
                renderer.sync(Settings.hour24(prefs), Settings.style(prefs), false);
                // Draws when step() returns true or when an animation was running before this
                // step, so the frame that ends an animation is still painted.
                if (renderer.step() || wasAnimating) drawFrame();
                if (renderer.isAnimating()) {
                    handler.postDelayed(this, 16);
                } else {
                    long now = System.currentTimeMillis();
                    // Wakes 20 ms after the next whole second, for example after 290 ms when now %
                    // 1000 is 730.
                    handler.postDelayed(this, 1000 - now % 1000 + 20);
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            renderer = new ClockRenderer(ClockWallpaperService.this);
            prefs = Settings.prefs(ClockWallpaperService.this);
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Offset notifications are turned off, and nothing in this engine reacts to
            // home-screen scrolling.
            setOffsetNotificationsEnabled(false);
            if (Build.VERSION.SDK_INT >= 28) {
                try { lockHardware = SurfaceHolder.class.getMethod("lockHardwareCanvas"); }
                catch (Exception ignored) { }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clearing visible and removing the tick before release() keeps a queued tick from
            // stepping a released renderer.
            visible = false;
            handler.removeCallbacks(tick);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            renderer.release();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key) {
            if (Settings.KEY_HOUR24.equals(key)) {
                // This is the only sync call that passes true instead of the tick's false. The
                // tick is posted right away so the new format appears without waiting for the next
                // second.
                renderer.sync(Settings.hour24(prefs), Settings.style(prefs), true);
                handler.post(tick);
            } else if (Settings.KEY_CREST.equals(key)) {
                // drawFrame reads the crest position when it lays out the renderer, so one redraw
                // is enough to apply it.
                drawFrame();
            }
        }

        @Override
        public void onVisibilityChanged(boolean v) {
            visible = v;
            if (v) {
                // Paints one frame immediately, before the first tick runs.
                drawFrame();
                handler.post(tick);
            } else {
                handler.removeCallbacks(tick);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            renderer.layout(width, height, Settings.crest(prefs));
            drawFrame();
            // The new layout is drawn once either way, but the tick restarts only while the
            // wallpaper is visible.
            if (visible) handler.post(tick);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            handler.removeCallbacks(tick);
        }

        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                if (lockHardware != null) {
                    // If the reflective call fails, hardware locking is dropped for the rest of
                    // the engine's life. This same frame then falls back to lockCanvas.
                    try { canvas = (Canvas) lockHardware.invoke(holder); }
                    catch (Exception e) { lockHardware = null; }
                }
                if (canvas == null) canvas = holder.lockCanvas();
                if (canvas != null && renderer != null) {
                    Rect frame = holder.getSurfaceFrame();
                    // Layout is recomputed from the live surface frame on every draw, so the size
                    // and crest position always match the current surface and preference.
                    renderer.layout(frame.width(), frame.height(), Settings.crest(prefs));
                    renderer.draw(canvas);
                }
            } catch (Exception ignored) {
            } finally {
                // Only a canvas that was actually locked is unlocked and posted. Failures while
                // posting are ignored, like failures while drawing.
                if (canvas != null) {
                    try { holder.unlockCanvasAndPost(canvas); } catch (Exception ignored) { }
                }
            }
        }
    }
}
