package be.syronix.horloge;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockRendererTest {

    private static final int GOLD = 0xF2C21B, RED = 0xE21A18;
    private static final int GREEN = 0x1B4D2A, PLUM = 0x4A1C40, NAVY = 0x162EA8;
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static final Locale LOCALE = Locale.getDefault();
    private static final float X = 225, U = 0, R = 90, D = 180, L = 270;

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
        Locale.setDefault(LOCALE);
    }

    private static Field field(String name) throws Exception {
        Field f = ClockRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(ClockRenderer r, String name) throws Exception {
        return field(name).get(r);
    }

    /** Moves the running animation to t ms after its start and steps it once. */
    private static boolean stepAt(ClockRenderer r, long t) throws Exception {
        field("began").setLong(r, System.currentTimeMillis() - t);
        return r.step();
    }

    /** Makes the default time zone show the given hour now. */
    private static void showHour(int hour) {
        int utc = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        int offset = ((hour - utc) % 24 + 24) % 24;
        if (offset > 12) offset -= 24;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3_600_000, "test"));
    }

    private static Bitmap draw(ClockRenderer r, int w, int h, int crest) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        r.layout(w, h, crest);
        r.draw(new Canvas(b));
        return b;
    }

    /** Bounds of the pixels close to an RGB colour; empty when none. */
    private static Rect find(Bitmap b, int rgb) {
        Rect box = null;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 14
                        && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 14
                        && Math.abs((p & 255) - (rgb & 255)) < 14) {
                    if (box == null) box = new Rect(x, y, x + 1, y + 1);
                    else box.union(x, y);
                }
            }
        }
        return box == null ? new Rect() : box;
    }

    private static float mod(float a) {
        return (a % 360 + 360) % 360;
    }

    private static void assertDials(float[] state, int firstDial, float... angles) {
        for (int i = 0; i < angles.length; i++) {
            assertEquals("hand " + (firstDial * 2 + i), angles[i], mod(state[firstDial * 2 + i]), 0.01f);
        }
    }

    @Test
    public void clockViewDrawsTheBoardWithBackgroundAndCrest() {
        ClockView v = new ClockView(ctx);
        v.layout(0, 0, 360, 640);
        Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        assertFalse(find(b, GREEN).isEmpty());
        assertFalse(find(b, GOLD).isEmpty());
        assertTrue(find(b, RED).height() > 320);
    }

    @Test
    public void hoursShowIn24Or12HourFormWithNarrowOnesAndJunctions() throws Exception {
        ClockRenderer r = new ClockRenderer(ctx);
        float[] state = (float[]) get(r, "state");
        boolean[] hasThird = (boolean[]) get(r, "hasThird");
        float[] third = (float[]) get(r, "third");

        showHour(13);
        r.sync(false, 6, false);
        assertFalse(stepAt(r, 60_000));
        // "01": a 0, then a 1 in the left column of a units cell.
        assertDials(state, 0, R, D, L, D, D, D, X, X);
        assertDials(state, 8, U, D, U, D, U, D, X, X);

        r.sync(true, 6, true);
        assertFalse(stepAt(r, 60_000));
        // "13": a narrow 1 in the right column of the tens cell, and a 3 with its junction.
        assertDials(state, 0, X, X, D, D, R, R, L, D);
        assertDials(state, 10, R, R, L, U);
        assertFalse(hasThird[10]);
        assertTrue(hasThird[11]);
        assertEquals(D, third[11], 0.01f);

        showHour(0);
        r.sync(false, 6, true);
        assertFalse(stepAt(r, 60_000));
        // "12": hour 0 shows as 12.
        assertDials(state, 0, X, X, D, D, R, R, L, D);
        assertFalse(hasThird[11]);

        // A locale whose numbers use other digits still shows the time.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"));
        r.sync(false, 6, true);
        assertFalse(stepAt(r, 60_000));
        assertDials(state, 0, X, X, D, D, R, R, L, D);
    }

    @Test
    public void everyStyleMovesWithoutJumpsAndEndsOnTheTarget() throws Exception {
        // From the opening pattern to the time, every 5 ms of the animation.
        int[] styles = new int[ClockRenderer.STYLE_IDS.length + 1];
        System.arraycopy(ClockRenderer.STYLE_IDS, 0, styles, 0, ClockRenderer.STYLE_IDS.length);
        styles[styles.length - 1] = 6; // not a listed style: the plain turn
        for (int style : styles) {
            ClockRenderer r = new ClockRenderer(ctx);
            float[] state = (float[]) get(r, "state");
            float[] before = state.clone();
            r.sync(true, style, false);
            boolean moving = true;
            for (long t = 0; moving; t += 5) {
                moving = stepAt(r, t);
                for (int i = 0; i < 48; i++) {
                    float jump = Math.abs(mod(state[i] - before[i] + 180) - 180);
                    assertTrue("style " + style + " hand " + i + " jumps " + jump + " at " + t, jump < 3);
                }
                before = state.clone();
                assertTrue(t < 20_000);
            }
            // The last step snapped every hand onto its target: no jump means the motion ended there.
            assertFalse(r.isAnimating());
        }
    }

    @Test
    public void allStylesInTurnTakesTheNextStyle() throws Exception {
        ClockRenderer r = new ClockRenderer(ctx);
        r.sync(true, ClockRenderer.STYLE_ALL, false);
        // STYLE_IDS[0] runs for about 16 s, STYLE_IDS[1] for under 5 s.
        assertTrue(stepAt(r, 5_000));
        r.sync(true, ClockRenderer.STYLE_ALL, true);
        assertFalse(stepAt(r, 5_000));
    }

    @Test
    public void crestModeMovesTheBoardOrHidesTheCrest() {
        ClockRenderer r = new ClockRenderer(ctx);
        Bitmap top = draw(r, 360, 640, 0);
        assertTrue(find(top, GOLD).bottom < find(top, RED).top);
        Bitmap bottom = draw(r, 360, 640, 1);
        assertTrue(find(bottom, GOLD).top > find(bottom, RED).bottom);
        Bitmap hidden = draw(r, 360, 640, 2);
        assertTrue(find(hidden, GOLD).isEmpty());
        assertFalse(find(hidden, RED).isEmpty());

        Bitmap wide = draw(r, 640, 360, 0);
        assertFalse(find(wide, PLUM).isEmpty());
        assertTrue(find(wide, GOLD).bottom < find(wide, RED).top);
        assertTrue(find(wide, RED).width() > 400);
    }

    @Test
    public void missingAssetsLeaveTheBoardDrawn() {
        Context bare = new ContextWrapper(ctx) {
            @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
        };
        Bitmap b = draw(new ClockRenderer(bare), 360, 640, 0);
        assertEquals(NAVY, b.getPixel(2, 2) & 0xFFFFFF);
        assertTrue(find(b, GOLD).isEmpty());
        assertFalse(find(b, RED).isEmpty());
    }
}
