/*
 * Reads installed app information through the package manager and turns it into plain maps for
 * callers, and starts system screens for a given package. Icons go from renderIcon, which turns a
 * drawable into a bitmap, through encodeIcon, which makes Base64 PNG text, into the maps built by
 * getLauncherApps and getAppInfo. cropTransparent is applied only to monochrome renders. launchApp
 * and openAppSettings first check isPackageInstalled. The activity starts the settings and
 * uninstall screens, and the context serves everything else.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.graphics.drawable.DrawableKt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;

public final class AppManager {

    private final Activity activity;
    private final Context context;

    public AppManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    // Crops the bitmap to the bounding box of its non-transparent pixels.
    private Bitmap cropTransparent(Bitmap bitmap) {
        // Bounds start inverted, with min at the far edge and max at 0, so the first visible pixel
        // sets all four. On a 4x4 bitmap where only (1,2) is visible, they end as minX=maxX=1 and
        // minY=maxY=2.
        int minX = bitmap.getWidth();
        int minY = bitmap.getHeight();
        int maxX = 0;
        int maxY = 0;

        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int, so 0x80FF0000 gives 0x80 = 128, and any
                // alpha above zero counts as visible.
                int alpha = (bitmap.getPixel(x, y) >> 24) & 0xFF;

                if (alpha > 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        // The bounds are still inverted only when no pixel was visible, so a fully transparent
        // bitmap comes back unchanged instead of requesting a zero or negative size.
        if (maxX < minX || maxY < minY) {
            return bitmap;
        }

        // The +1 is needed because max is inclusive: the 4x4 example above yields a 1x1 bitmap at
        // (1,2).
        return Bitmap.createBitmap(
            bitmap,
            minX,
            minY,
            maxX - minX + 1,
            maxY - minY + 1
        );
    }

    /**
     * Passes the monochrome flag from renderIcon straight through; the text is null when rendering
     * produced no bitmap.
     */
    private Pair<String, Boolean> encodeIcon(Drawable drawable, boolean fullIcon) {
        Pair<Bitmap, Boolean> r = renderIcon(drawable, fullIcon);
        Bitmap bitmap = r.component1();
        boolean isMonochrome = r.component2();

        if (bitmap == null) return new Pair<>(null, isMonochrome);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; NO_WRAP below keeps the Base64 on
        // one line with no newline characters.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();

        return new Pair<>(Base64.encodeToString(bytes, Base64.NO_WRAP), isMonochrome);
    }

    /**
     * Only bitmap drawables and, from API 26, adaptive icons produce a bitmap. Any other drawable,
     * an older SDK, or an exception while rendering falls through to (null, false). The flag is
     * true only on the API 33 path where a monochrome layer exists.
     */
    private Pair<Bitmap, Boolean> renderIcon(Drawable drawable, boolean fullIcon) {
        try {
            if (drawable instanceof BitmapDrawable) {
                return new Pair<>(((BitmapDrawable) drawable).getBitmap(), false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (drawable instanceof AdaptiveIconDrawable) {
                    if (fullIcon) {
                        // Whole-icon mode draws the adaptive drawable as one piece at its
                        // intrinsic size and never reports monochrome.
                        Bitmap bitmap = DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(), null);
                        return new Pair<>(bitmap, false);
                    }

                    Drawable[] layers;
                    boolean isMonochrome = false;

                    // Prefer the monochrome layer when the icon provides one
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        isMonochrome = ((AdaptiveIconDrawable) drawable).getMonochrome() != null;
                        if (isMonochrome) {
                            layers = new Drawable[]{((AdaptiveIconDrawable) drawable).getMonochrome()};
                        } else {
                            layers = new Drawable[]{
                                ((AdaptiveIconDrawable) drawable).getBackground(),
                                ((AdaptiveIconDrawable) drawable).getForeground(),
                            };
                        }
                    } else {
                        layers = new Drawable[]{
                            ((AdaptiveIconDrawable) drawable).getBackground(),
                            ((AdaptiveIconDrawable) drawable).getForeground(),
                        };
                    }

                    // Layers stack in array order, so the background sits under the foreground. If
                    // the stack's intrinsic size is zero, createBitmap throws and the catch
                    // returns (null, false).
                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    Bitmap bitmap = Bitmap.createBitmap(
                        layerDrawable.getIntrinsicWidth(),
                        layerDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888
                    );

                    Canvas canvas = new Canvas(bitmap);
                    // Bounds must be set before drawing, because a drawable's default bounds are
                    // empty and draw would paint nothing.
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);

                    // Only the monochrome result is trimmed to its visible pixels; the two-layer
                    // result keeps its full size.
                    if (isMonochrome) bitmap = cropTransparent(bitmap);
                    return new Pair<>(bitmap, isMonochrome);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair<>(null, false);
    }

    /**
     * Builds one map per launcher activity, not per package, so a package with two launcher
     * entries appears twice. Keys are packageName, appName, icon (Base64 PNG, or an empty string
     * when no bitmap could be made) and isMonochrome.
     */
    public ArrayList<Map<String, Object>> getLauncherApps(boolean fullIcon) {
        ArrayList<Map<String, Object>> apps = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo res : resolveInfos) {
            Map<String, Object> app = new HashMap<>();
            app.put("packageName", res.activityInfo.packageName);
            app.put("appName", res.activityInfo.loadLabel(pm).toString());
            Drawable icon = res.activityInfo.loadIcon(pm);
            Pair<String, Boolean> r = encodeIcon(icon, fullIcon);
            app.put("icon", r.component1() != null ? r.component1() : "");
            app.put("isMonochrome", r.component2());
            apps.add(app);
        }

        return apps;
    }

    /**
     * A package appears once for each of its activities that declares the home category.
     */
    public ArrayList<String> getHomeAppPackages() {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> homeApps = pm.queryIntentActivities(intent, 0);

        ArrayList<String> homePackageNames = new ArrayList<>(homeApps.size());
        for (ResolveInfo app : homeApps) {
            homePackageNames.add(app.activityInfo.packageName);
        }
        return homePackageNames;
    }

    /**
     * Fills the map from the first launcher activity whose package matches, using the same keys as
     * getLauncherApps; returns an empty map when the package has no launcher activity.
     */
    public HashMap<String, Object> getAppInfo(String packageName, boolean fullIcon) {
        HashMap<String, Object> app = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo res : resolveInfos) {
            if (!Objects.equals(res.activityInfo.packageName, packageName)) continue;
            app.put("packageName", res.activityInfo.packageName);
            app.put("appName", res.activityInfo.loadLabel(pm).toString());
            Drawable icon = res.activityInfo.loadIcon(pm);
            Pair<String, Boolean> r = encodeIcon(icon, fullIcon);
            app.put("icon", r.component1() != null ? r.component1() : "");
            app.put("isMonochrome", r.component2());
            break;
        }
        return app;
    }

    /**
     * Any exception from the lookup, such as the not-found exception for an unknown package, is
     * read as not installed.
     */
    public boolean isPackageInstalled(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean launchApp(String packageName) {
        if (!isPackageInstalled(packageName)) return false;
        // This is null when an installed package has no launchable entry, and the method then
        // returns false.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
            return true;
        }
        return false;
    }

    /**
     * Opens the system details screen through a package: URI and returns true once the activity is
     * started; exceptions from startActivity are not caught here.
     */
    public boolean openAppSettings(String packageName) {
        if (!isPackageInstalled(packageName)) return false;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        activity.startActivity(intent);

        return true;
    }

    /**
     * No installed check is made here. True means the system delete request was started, not that
     * the package was removed, and any exception while starting it returns false.
     */
    public boolean uninstallApp(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + packageName));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
