package be.syronix.horloge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClockWallpaperServiceTest {

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private long nextTick() {
        looper.idle();
        Duration next = looper.getNextScheduledTaskTime();
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    private static WallpaperService.Engine createEngine() {
        WallpaperService.Engine e = Robolectric.setupService(ClockWallpaperService.class).onCreateEngine();
        e.onCreate(e.getSurfaceHolder());
        return e;
    }

    @Test
    public void engineTicksWhileVisibleAndStopsWhenHiddenOrWithoutSurface() {
        WallpaperService.Engine e = createEngine();
        assertEquals(-1, nextTick());
        e.onVisibilityChanged(true);
        assertEquals(16, nextTick());
        e.onVisibilityChanged(false);
        assertEquals(-1, nextTick());
        e.onVisibilityChanged(true);
        assertEquals(16, nextTick());
        e.onSurfaceDestroyed(e.getSurfaceHolder());
        assertEquals(-1, nextTick());
        e.onDestroy();
    }

    @Test
    public void hour24ChangeResyncsAtOnce() throws Exception {
        WallpaperService.Engine e = createEngine();
        Field f = e.getClass().getDeclaredField("renderer");
        f.setAccessible(true);
        ClockRenderer renderer = (ClockRenderer) f.get(e);
        SharedPreferences prefs = Settings.prefs(RuntimeEnvironment.getApplication());
        prefs.edit().putInt(Settings.KEY_STYLE, 3).commit();
        assertFalse(renderer.isAnimating());
        prefs.edit().putBoolean(Settings.KEY_HOUR24, false).commit();
        assertTrue(renderer.isAnimating());
        e.onDestroy();
    }
}
