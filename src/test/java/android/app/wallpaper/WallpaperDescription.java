// Test host stand-in: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
// SDK 35 jar lacks, so WallpaperManager cannot load without it. Nothing calls it.
package android.app.wallpaper;

/**
 * Has no members, so only its implicit public no-argument constructor exists.
 */
public final class WallpaperDescription {
}
