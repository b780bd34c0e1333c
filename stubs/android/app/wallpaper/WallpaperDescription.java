/*
 * Host stand-in, on the test class path only: an empty class under the name of an Android API 36
 * class that SDK 35 lacks. Robolectric 4.18.1's wallpaper shadow names it, so without it any
 * WallpaperManager call dies with NoClassDefFoundError. The app itself never uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
