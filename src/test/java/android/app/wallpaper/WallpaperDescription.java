// Host stand-in (test only): Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its signatures, and
// android-all for SDK 35 lacks it, so WallpaperManager could not even load. The shadow only keeps it in fields.
package android.app.wallpaper;

public final class WallpaperDescription {
}
