package be.syronix.horloge;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws a board of 24 dials, each with two (sometimes three) hands, that
 * together spell the current time in four digits, and animates the hands
 * from one reading to the next in one of several motion styles.
 */
public class ClockRenderer {

    // ---- Motion styles -------------------------------------------------

    /** Styles taken in turn when sync() is called with STYLE_ALL. */
    public static final int[] STYLE_IDS = {
            0, 1, 2, 3,
            4, 5, 7, 8
    };

    /** Use the next style from STYLE_IDS on every sync. */
    public static final int STYLE_ALL = -1;

    // ---- Geometry ------------------------------------------------------

    /** Horizontal dial offsets in landscape (eight dials per row), in dial units. */
    private static final float[] XS8 = {
            -3.5625f, -2.5625f, -1.5268f, -0.5268f, 0.5268f, 1.5268f, 2.5625f, 3.5625f
    };
    /** Horizontal dial offsets in portrait (four dials per row). */
    private static final float[] XS4 = { -1.5179f, -0.5179f, 0.5179f, 1.5179f };
    private static final float ROW_SPACING = 1.009f;     // row pitch in dial units


    // ---- Shapes (degrees; 0=U, 90=R, 180=D, 270=L) ---------------------

    private static final float UP = 0, RIGHT = 90, DOWN = 180, LEFT = 270;
    private static final String NARROW_ONE = "XX DD XX UD XX UU";   // digit "1" in the first cell of each pair
    private static final String[] DIGITS = {                        // 0..9
            "RD LD UD UD UR UL",   // 0
            "DD XX UD XX UU XX",   // 1
            "RR LD RD UL UR LL",   // 2
            "RR LD RR LU RR UL",   // 3
            "DD DD UR LD XX UU",   // 4
            "RD LL UR LD RR UL",   // 5
            "RD LL UD LD UR UL",   // 6
            "RR LD XX UD XX UU",   // 7
            "RD LD UR LD UR UL",   // 8
            "RD LD UR UD RR UL"    // 9
    };
    // Third hand for the two middle-row dials of a digit's cell
    // (0 = none); null = the digit needs no third hand.
    private static final char[][] JUNCTIONS = new char[10][];
    static {
        JUNCTIONS[3] = new char[] { 0, 'D' };
        JUNCTIONS[4] = new char[] { 0, 'U' };
        JUNCTIONS[6] = new char[] { 'R', 0 };
        JUNCTIONS[8] = new char[] { 'D', 'U' };
        JUNCTIONS[9] = new char[] { 0, 'L' };
    }

    /** Pattern shown before the first sync. */
    private static final String[] OPENING = {
            "RD LD RR LD RD LD RD LD",
            "UD UD RD UL UD UD UD UD",
            "UR UL UR LL UR UL UR UL" };


    // ---- Per-position motion schedule -----------------------------------
    private static final class Plan {
        float align, alignTime;   // move toward `align` first (time from start)
        boolean hasAlign;
        float delay;              // ms from animation start
        float duration;           // ms travel ease
        float travel;             // extra degrees after alignment
    }

    private static float deg(char c) {
        switch (c) {
            case 'U': return 0f; case 'R': return 90f;
            case 'D': return 180f; case 'L': return 270f;
            // Any letter other than U, R, D or L parks the hand at 225.
            default: return 225f;   // 'X' = parked diagonal
        }
    }

    /**
     * Java % keeps the dividend's sign, so mod(-30, 360) = 330.
     */
    private static float mod(float a, float m) { float r = a % m; return r < 0 ? r + m : r; }
    private static float shortest(float from, float to) {
        // Result lies in [-180, 180). Example: from 350 to 10 gives mod(200, 360) - 180 = 20.
        return mod(to - from + 540f, 360f) - 180f;
    }
    private static float clockwise(float from, float to) {
        // Result lies in [0, 360). Example: from 270 to 90 gives 180.
        return mod(to - from + 360f, 360f);
    }

    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Smoothstep with zero speed at both ends. t outside 0..1 is clamped and ease(0.5) = 0.5.
        return t * t * (3f - 2f * t);
    }

    private static Plan plan(int style, int position, float start, float target) {
        // slot is the dial (0..23), row (0..2) and column (0..7) its place, hand (0..1) which hand.
        // These follow the landscape grid even when portrait layout moves the dials.
        int slot = position / 2, row = slot / 8, column = slot % 8, hand = position % 2;
        float shortTurn = shortest(start, target);
        Plan p = new Plan();
        switch (style) {
            case 0: { // hands line up vertically, then columns turn one after another
                p.align = (hand == 0) ? 180f : 0f; p.hasAlign = true;
                p.alignTime = 2200f;
                p.delay = 9000 + column * 490;
                p.duration = 3800f;
                p.travel = 360f + clockwise(p.align, target);
                break;
            }
            case 1: { // from the middle columns outward, left half turning back
                // Columns 3 and 4 start at once and columns 0 and 7 last, after 3*440 = 1320 ms.
                p.delay = (float) Math.floor(Math.abs(column - 3.5)) * 440f;
                p.duration = 3100f;
                p.travel = shortTurn + ((column < 4) ? -360 : 360);
                break;
            }
            case 2: { // top row left to right, bottom row right to left, middle row last
                // The top row starts left to right and the bottom row right to left, up to 7*260 =
                // 1820 ms. The middle row waits until 1850.
                p.delay = (row == 1) ? 1850f : ((row == 0) ? column : (7 - column)) * 260;
                p.duration = 2800f;
                p.travel = shortTurn + ((row == 2) ? -360 : 360);
                break;
            }
            case 3: { // diagonal line-up, then column pairs turning in opposite directions
                p.align = (hand == 0) ? 45f : 225f; p.hasAlign = true;
                p.alignTime = 1550f;
                // Columns share their delay in pairs: 1800, 2220, 2640 and 3060 ms.
                p.delay = 1800 + (column / 2) * 420;
                p.duration = 2900f;
                p.travel = shortest(p.align, target) + ((column % 2 == 0) ? -360 : 360);
                break;
            }
            case 4: { // the two hands of a dial go round in opposite directions
                p.delay = column * 170 + row * 110;
                p.duration = 3400f;
                // Hand 0 goes round clockwise and hand 1 counter-clockwise, each with one extra
                // full turn.
                p.travel = (hand == 0) ? 360f + clockwise(start, target)
                        : -360f - clockwise(target, start);
                break;
            }
            case 5: { // dials start in SPIRAL order
                int rank = 0;
                // SPIRAL lists every dial once, so rank is the dial's place in it.
                for (int k = 0; k < SPIRAL.length; k++) if (SPIRAL[k] == slot) rank = k;
                p.delay = rank * 160;
                p.duration = 2800f;
                p.travel = 360f + clockwise(start, target);
                break;
            }
            case 7:  // hands first line up with the direction of the board centre
            case 8: { // hands first spread into the FAN_ANGLES fan
                // Direction from the board centre (row 1, column 3.5), with horizontal offsets
                // scaled by 0.8. Middle-row dials get 0 or 180 degrees before the lean.
                double angle = Math.atan2(row - 1, (column - 3.5) * 0.8);
                float lean = (row == 1) ? 16f : 9f;
                float deg = (float) (angle * 180.0 / Math.PI
                        + ((hand == 0) ? lean : 180f - lean));
                // Style 8's fan: hand 1 points opposite hand 0.
                float aim = (style == 7) ? deg : FAN_ANGLES[column] + hand * 180;
                // Brings negative angles from atan2 or the fan into 0..360.
                p.align = mod(aim + 360f, 360f); p.hasAlign = true;
                p.alignTime = 2400f;
                p.delay = 4400 + column * 490;
                p.duration = 3800f;
                p.travel = shortest(p.align, target);
                break;
            }
            default: { // plain shortest turn
                // Zero duration when nothing changes, so the hand is finished on the first step.
                p.delay = 0; p.duration = (shortTurn == 0) ? 0 : 1000; p.travel = shortTurn;
                break;
            }
        }
        return p;
    }

    // Per-column hand angle used by style 8.
    private static final float[] FAN_ANGLES = { 300f, 314f, 328f, 345f, 0f, 15f, 31f, 43f };

    // ---- Spiral order: around the outer ring, then the middle row -------
    private static final int[] SPIRAL = { 0,1,2,3,4,5,6,7, 15,23,22,21,20,19,18,17,16, 8,9,10,11,12,13,14 };

    // ---- State -----------------------------------------------------------

    // Current angle of both hands of every dial (hand 2i and 2i+1 belong to
    // dial i); drawn mod 360.
    private final float[] state = new float[48];
    // Optional third hand per dial: as currently shown, and as wanted by the
    // reading being animated to.
    private final float[] third = new float[24];
    private final boolean[] hasThird = new boolean[24];
    private final float[] nextThird = new float[24];
    private final boolean[] nextHasThird = new boolean[24];
    /**
     * Empty, so the first sync always animates.
     */
    private String last = "";
    private Bitmap staticLayer;

    // Running animation: the first 48 entries are the hands in `state`, the
    // rest are third hands of the dials listed in extraDials.
    private int[] extraDials;
    private float[] start, target, current;
    private Plan[] motion;
    private long began;
    private boolean animating;
    private int cycle;

    private final AssetManager assets;

    private int width, height;
    private int crestMode = -1;
    // Geometry, set by layout()
    private final float[] px = new float[24], py = new float[24];
    private float radius;

    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF handRect = new RectF();

    public ClockRenderer(Context ctx) {
        assets = ctx.getAssets();
        int i = 0;
        // Each OPENING row holds eight tiles, filling the 48 angles in dial order.
        for (String row : OPENING) {
            for (String dir : row.split(" ")) {
                state[i++] = deg(dir.charAt(0));
                state[i++] = deg(dir.charAt(1));
            }
        }
        handPaint.setColor(Color.WHITE);
        capPaint.setColor(Color.WHITE);
        dotPaint.setColor(SetupActivity.RED);
    }

    private static String currentTime(boolean mode24) {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        // Hour 0 shows as 12 and 13 as 1. The result is always four digits, such as "0905".
        if (!mode24) { h %= 12; if (h == 0) h = 12; }
        int m = now.get(Calendar.MINUTE);
        return String.format(Locale.ROOT, "%02d%02d", h, m);
    }

    private static float[] anglesFor(String t) {
        float[] a = new float[48];
        int k = 0;
        for (int row = 0; row < 3; row++) {
            for (int cell = 0; cell < 4; cell++) {
                int d = t.charAt(cell) - '0';
                // The tens digits (cells 0 and 2) use NARROW_ONE, which draws the stroke in the
                // cell's right column instead of the left.
                String shape = (d == 1 && cell % 2 == 0) ? NARROW_ONE : DIGITS[d];
                String[] seg = shape.split(" ");
                // The six tiles of a shape run two per board row. Output index is row*16 + cell*4
                // + tile offset*2 + hand, which matches dial row*8 + cell*2 + tile offset.
                for (int tile = row * 2; tile < row * 2 + 2; tile++) {
                    a[k++] = deg(seg[tile].charAt(0));
                    a[k++] = deg(seg[tile].charAt(1));
                }
            }
        }
        return a;
    }

    /** Starts an animation to the current time if it changed (or if forced).
     *  Returns whether an animation is running. */
    public boolean sync(boolean mode24, int style, boolean fullFlipOnChange) {
        String now = currentTime(mode24);
        // A forced call restarts even mid-animation, from the angles last drawn.
        if (now.equals(last) && !fullFlipOnChange) return animating;
        last = now;
        float[] next = anglesFor(now);
        Arrays.fill(nextHasThird, false);
        // Third hands needed by the new reading.
        for (int cell = 0; cell < 4; cell++) {
            char[] crossing = JUNCTIONS[now.charAt(cell) - '0'];
            if (crossing == null) continue;
            for (int k = 0; k < 2; k++) if (crossing[k] != 0) {
                // Always a middle-row dial: 8 + cell*2 + k. Example: an 8 in cell 1 gives third
                // hands on dials 10 and 11.
                int dial = cell * 2 + 8 + k;
                nextHasThird[dial] = true;
                nextThird[dial] = deg(crossing[k]);
            }
        }
        if (style == STYLE_ALL) style = STYLE_IDS[cycle++ % STYLE_IDS.length];
        // Every third hand shown before or after the change gets its own
        // animated entry, paired with the closer of the dial's two hands.
        float[] curAbs = new float[48];
        // Hands are renormalised to 0..360 here, so extra full turns never pile up across
        // animations.
        for (int i = 0; i < 48; i++) curAbs[i] = mod(state[i], 360f);
        float[] oldThird = third.clone();
        boolean[] oldHasThird = hasThird.clone();
        int extraCount = 0;
        for (int i = 0; i < 24; i++) if (oldHasThird[i] || nextHasThird[i]) extraCount++;
        int combinedCount = 48 + extraCount;
        start = new float[combinedCount];
        target = new float[combinedCount];
        int[] planPosition = new int[combinedCount];
        extraDials = new int[extraCount];
        System.arraycopy(curAbs, 0, start, 0, 48);
        System.arraycopy(next, 0, target, 0, 48);
        for (int i = 0; i < 48; i++) planPosition[i] = i;
        int out = 48, extra = 0;
        for (int dial = 0; dial < 24; dial++) {
            if (!oldHasThird[dial] && !nextHasThird[dial]) continue;
            int first = 2 * dial, second = first + 1;
            float[] comparedHands = oldHasThird[dial] ? next : curAbs;
            float junction = oldHasThird[dial] ? oldThird[dial] : nextThird[dial];
            // Ties go to the first hand. With an old third hand, the new reading's hands are
            // compared with it so it can merge into the nearer one. Otherwise the current
            // hands are compared with the new junction so it can grow out of the nearer one.
            int chosen = Math.abs(shortest(comparedHands[first], junction))
                    <= Math.abs(shortest(comparedHands[second], junction)) ? first : second;
            start[out] = oldHasThird[dial] ? mod(oldThird[dial], 360f) : curAbs[chosen];
            target[out] = nextHasThird[dial] ? nextThird[dial] : next[chosen];
            planPosition[out] = chosen;
            extraDials[extra++] = dial;
            out++;
        }
        motion = new Plan[combinedCount];
        for (int i = 0; i < combinedCount; i++) {
            // Extra entries are planned with their paired hand's position, so a third hand shares
            // that hand's column, row, hand number and timing.
            motion[i] = plan(style, planPosition[i], start[i], target[i]);
        }
        current = start.clone();
        began = System.currentTimeMillis();
        animating = true;
        return true;
    }

    /** Advance by one frame. Returns true while animating. */
    public boolean step() {
        if (!animating) return false;
        float t = System.currentTimeMillis() - began;
        boolean finished = true;
        for (int i = 0; i < target.length; i++) {
            Plan p = motion[i];
            float v;
            // Each style picks travel so that base plus travel equals the target modulo 360, so
            // snapping to target here causes no visible jump.
            if (t >= p.delay + p.duration) { v = target[i]; }
            else if (t < p.delay) {
                // Alignment must finish before the delay ends, because the travel phase starts
                // from align. Each style keeps alignTime below its delay: 2200<9000, 1550<1800,
                // 2400<4400.
                v = start[i] + (p.hasAlign
                        ? ease(t / p.alignTime) * shortest(start[i], p.align) : 0);
                finished = false;
            } else {
                float base = p.hasAlign ? p.align : start[i];
                v = base + ease((t - p.delay) / p.duration) * p.travel;
                finished = false;
            }
            current[i] = v;
        }
        System.arraycopy(current, 0, state, 0, 48);
        // While moving, only dials in extraDials show a third hand; when finished, the new
        // reading's set replaces it in one step.
        Arrays.fill(hasThird, false);
        if (finished) {
            // Done: show the third hands of the new reading.
            for (int dial = 0; dial < 24; dial++) {
                hasThird[dial] = nextHasThird[dial];
                third[dial] = nextThird[dial];
            }
            animating = false;
        } else {
            // Still moving: third hands follow their animated entries.
            for (int j = 0; j < extraDials.length; j++) {
                hasThird[extraDials[j]] = true;
                third[extraDials[j]] = current[48 + j];
            }
        }
        return !finished;
    }

    public boolean isAnimating() { return animating; }

    // ---- Layout ----------------------------------------------------------

    public void layout(int w, int h, int crestMode) {
        // The cached layer is reused only while size and crestMode are unchanged.
        if (w == width && h == height && crestMode == this.crestMode && staticLayer != null) return;
        width = w; height = h;
        this.crestMode = crestMode;
        // A square view counts as portrait.
        boolean portrait = h >= w;
        float cx = w / 2f;
        // unit: dial pitch; spacing: half the board height; cy: board centre.
        // crestMode 0 moves the board down (crest above), 1 moves it up
        // (crest below), anything else centres it.
        float unit, cy, spacing;
        if (portrait) {
            // XS4[3]*2+1 = 4.0358 units is the board width. The outer dials sit 2.75 rows out, so
            // half the height is 2.75*1.009 + 0.5 = 3.27475 units.
            unit = Math.min(w * 0.78f / (XS4[3] * 2f + 1f), h * 0.60f / 6.5494995f);
            spacing = 3.2747498f * unit;
            // Puts the board's bottom edge at 88% of the height.
            if (crestMode == 0) cy = h * 0.88f - spacing;
            else if (crestMode == 1) cy = h * 0.12f + spacing;
            else cy = h * 0.55f;
            // Each row of eight is split into two rows of four: the left half
            // goes to the upper block, the right half to the lower one.
            for (int s = 0; s < 24; s++) {
                int row = s / 8, i = s % 8;
                boolean right = i >= 4;
                px[s] = cx + XS4[i % 4] * unit;
                // Left halves take logical rows -2.75..-0.75 and right halves 0.75..2.75, which
                // leaves a gap between the two blocks.
                float logicalY = row + (right ? 0.75f : -2.75f);
                py[s] = cy + logicalY * ROW_SPACING * unit;
            }
        } else {
            // XS8[7]*2+1 = 8.125 units wide. The height is 3.018 = 2*(1.009 + 0.5) units.
            unit = Math.min(w * 0.80f / (XS8[7] * 2f + 1f), h * 0.56f / 3.018f);
            spacing = 1.509f * unit;
            if (crestMode == 0) cy = h * 0.86f - spacing;
            else if (crestMode == 1) cy = h * 0.14f + spacing;
            else cy = h * 0.50f;
            for (int s = 0; s < 24; s++) {
                int row = s / 8, i = s % 8;
                px[s] = cx + XS8[i] * unit;
                py[s] = cy + (row - 1) * ROW_SPACING * unit;
            }
        }
        // Dial radius, leaving a small gap between neighbours.
        radius = unit * 0.49f;
        // Shadow sizes depend on radius, so they are set here once it is known.
        handPaint.setShadowLayer(radius * 0.05f, 0, radius * 0.03f, 0x66000000);
        capPaint.setShadowLayer(radius * 0.03f, 0, radius * 0.015f, 0x55000000);

        // Band for the crest, above or below the board.
        float bandTop, bandBot;
        // Only crestMode 0 puts the band above the board. Every other mode puts it below, and only
        // mode 2 hides the crest.
        if (crestMode == 0) {
            bandTop = (portrait ? 0.09f : 0.1f) * h;
            bandBot = cy - spacing - h * 0.03f;
        } else {
            bandTop = cy + spacing + h * 0.03f;
            bandBot = 0.9f * h;
        }
        buildStaticLayer(portrait, crestMode != 2, bandTop, bandBot);
    }

    private Bitmap loadAsset(String name, int maxW, int maxH) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = assets.open(name);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int sample = 1;
            // Doubles the sample size while the halved image still covers both bounds, up to 8.
            // Example: 4000x3000 into 1000x700 gives sample 4, decoding to 1000x750.
            while (o.outWidth / (sample * 2) >= maxW && o.outHeight / (sample * 2) >= maxH && sample < 8) {
                sample *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // The first stream was consumed reading the bounds, so the asset is opened again.
            InputStream in2 = assets.open(name);
            Bitmap b = BitmapFactory.decodeStream(in2, null, o2);
            in2.close();
            return b;
        } catch (Exception e) {
            // Any failure yields null, and callers then skip that image.
            return null;
        }
    }

    private void buildStaticLayer(boolean portrait, boolean showCrest, float bandTop, float bandBot) {
        // Frees the previous layer's pixels before replacing it.
        if (staticLayer != null) staticLayer.recycle();
        staticLayer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(staticLayer);
        c.drawColor(SetupActivity.NAVY);
        Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap bg = loadAsset(portrait ? "bg_portrait.jpg" : "bg_landscape.jpg", width, height);
        if (bg != null) {
            // Cover scaling: the image fills both dimensions, is centred, and the overflow is
            // cropped.
            float s = Math.max(width / (float) bg.getWidth(), height / (float) bg.getHeight());
            float dw = bg.getWidth() * s, dh = bg.getHeight() * s;
            c.drawBitmap(bg, null,
                    new RectF((width - dw) / 2f, (height - dh) / 2f, (width + dw) / 2f, (height + dh) / 2f),
                    bmp);
            bg.recycle();
        }
        float shortSide = Math.min(width, height);
        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(shortSide * 0.0045f);
        frame.setColor(0xE6FFFFFF);
        float m = shortSide * 0.07f;
        c.drawRect(m, m, width - m, height - m, frame);

        Bitmap crest = showCrest ? loadAsset("crest.png", 4096, 4096) : null;
        if (crest != null) {
            // Height is limited by the band and by a width share (38% portrait, 14% landscape)
            // converted through the crest's aspect ratio.
            float hP = Math.min(bandBot - bandTop, (portrait ? 0.38f : 0.14f) * width * crest.getHeight() / (float) crest.getWidth());
            // Crests under 8% of the short side are not drawn.
            if (hP > shortSide * 0.08f) {
                float wP = hP * crest.getWidth() / crest.getHeight(), cy = (bandTop + bandBot) / 2f;
                Paint cs = new Paint(Paint.ANTI_ALIAS_FLAG);
                cs.setColor(0x55000000);
                RectF cr = new RectF(width / 2f - wP / 2f, cy - hP / 2f, width / 2f + wP / 2f, cy + hP / 2f);
                // The alpha mask, tinted and shifted down by 1.5% of the height, forms the shadow.
                Bitmap sh = crest.extractAlpha();
                c.drawBitmap(sh, null,
                        new RectF(cr.left, cr.top + hP * 0.015f, cr.right, cr.bottom + hP * 0.015f),
                        cs);
                sh.recycle();
                c.drawBitmap(crest, null, cr, bmp);
            }
            crest.recycle();
        }

        // Dial faces: dark fill, shaded edge and a faint light rim.
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG),
                glass = new Paint(Paint.ANTI_ALIAS_FLAG),
                lip = new Paint(Paint.ANTI_ALIAS_FLAG);
        lip.setStyle(Paint.Style.STROKE); lip.setStrokeWidth(radius * 0.025f);
        lip.setColor(0x40FFFFFF);
        for (int s = 0; s < 24; s++) {
            fill.setColor(0xB80A1550);
            c.drawCircle(px[s], py[s], radius, fill);
            glass.setShader(new RadialGradient(px[s], py[s] + radius * 0.12f, radius * 1.05f,
                    new int[]{ 0x00000000, 0x00000000, 0x70000000 },
                    new float[]{ 0f, 0.78f, 1f }, Shader.TileMode.CLAMP));
            c.drawCircle(px[s], py[s], radius, glass);
            c.drawCircle(px[s], py[s], radius, lip);
        }
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn until layout() has built the layer.
        if (staticLayer == null) return;
        canvas.drawBitmap(staticLayer, 0, 0, null);

        float handLen = radius * 0.97f, handW = radius * 0.085f;
        // Three entries suffice: a dial has at most three hands.
        float[] drawnAngles = new float[3];
        for (int s = 0; s < 24; s++) {
            canvas.save();
            canvas.translate(px[s], py[s]);
            float[] hands = hasThird[s]
                    ? new float[] { state[s * 2], state[s * 2 + 1], third[s] }
                    : new float[] { state[s * 2], state[s * 2 + 1] };
            int drawnCount = 0;
            for (float hand : hands) {
                // Angles are rounded to 0.01 degrees. Hands within 0.05 of one already drawn are
                // skipped, so "UU" tiles and merged third hands show one hand and one shadow.
                float angle = Math.round(mod(hand, 360f) * 100f) / 100f;
                boolean visuallySame = false;
                for (int k = 0; k < drawnCount; k++) {
                    if (Math.abs(drawnAngles[k] - angle) < 0.05f) {
                        visuallySame = true;
                    }
                }
                if (visuallySame) continue; // hands at the same angle are drawn once
                drawnAngles[drawnCount++] = angle;
                canvas.save();
                canvas.rotate(angle);
                // The hand points along -y, so after rotate() 0 degrees is up and angles grow
                // clockwise.
                handRect.set(-handW / 2f, -handLen, handW / 2f, handW / 2f);
                canvas.drawRoundRect(handRect, handW / 2f, handW / 2f, handPaint);
                canvas.restore();
            }
            canvas.drawCircle(0, 0, radius * 0.085f, capPaint);
            // Red dot on the hub.
            canvas.drawCircle(0, 0, radius * 0.045f, dotPaint);
            canvas.restore();
        }
    }

    public void release() {
        if (staticLayer != null) { staticLayer.recycle(); staticLayer = null; }
        // Zeroed size means the next layout() always rebuilds.
        width = height = 0;
    }
}
