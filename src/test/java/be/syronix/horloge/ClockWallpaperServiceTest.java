package be.syronix.horloge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void engineTicksWhileVisibleAndStopsWhenHiddenOrWithoutSurface() {
        WallpaperService s = Robolectric.setupService(ClockWallpaperService.class);
        WallpaperService.Engine e = s.onCreateEngine();
        e.onCreate(e.getSurfaceHolder());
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
        WallpaperService s = Robolectric.setupService(ClockWallpaperService.class);
        WallpaperService.Engine e = s.onCreateEngine();
        e.onCreate(e.getSurfaceHolder());
        Field f = e.getClass().getDeclaredField("renderer");
        f.setAccessible(true);
        ClockRenderer renderer = (ClockRenderer) f.get(e);
        Settings.prefs(s).edit().putInt(Settings.KEY_STYLE, 3).commit();
        assertFalse(renderer.isAnimating());
        Settings.prefs(s).edit().putBoolean(Settings.KEY_HOUR24, false).commit();
        assertTrue(renderer.isAnimating());
        e.onDestroy();
    }
}
