/*
 * Tests the app-list methods of MainActivity's nox_moye_channel. Each test registers fake apps
 * through Robolectric's package-manager shadow, sends a call through Dart, and checks the answer
 * or the activity that the call started. Apps are listed on the main thread with their name,
 * package and a one-line Base64 PNG icon. An app whose activity has no MAIN filter with LAUNCHER
 * gives an empty getSingleApp answer and a false launchApp. Install checks, launches and settings
 * answer false for unknown packages, while uninstall starts its screen anyway.
 */
package `in`.mivoro.moyemoyelauncher

import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** The app-list jobs of `nox_moye_channel`, with packages installed through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class AppsChannelTest {
    private val dart = Dart()
    /**
     * Robolectric hands out each started intent once, so a second read gives the next intent or
     * null.
     */
    private val started get() = shadowOf(dart.activity).nextStartedActivity

    @Test
    fun installedAppsAreListedWithPngIconsOnTheMainThread() {
        dart.install("com.notes", "Notes", Intent.CATEGORY_LAUNCHER)
        dart.install("com.maps", "Maps", Intent.CATEGORY_LAUNCHER)

        val answer = dart.send("getInstalledApps", mapOf("useOldIcons" to false))

        assertTrue(answer.onMainThread)
        @Suppress("UNCHECKED_CAST")
        val apps = (answer.value as List<Map<String, Any>>).associateBy { it["packageName"] }
        assertEquals("Notes", apps.getValue("com.notes")["appName"])
        assertEquals("Maps", apps.getValue("com.maps")["appName"])
        val icon = apps.getValue("com.maps")["icon"] as String
        // The basic decoder below would throw on a line break, so the icon must be one unwrapped
        // Base64 line.
        assertFalse(icon.contains('\n'))
        val png = Base64.getDecoder().decode(icon)
        // decodeByteArray gives null for bytes that form no image, so a positive width proves the
        // icon decodes.
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.size).width > 0)
    }

    @Test
    fun singleAppIsTheLauncherActivityOfThePackageOrEmpty() {
        dart.install("com.notes", "Notes", Intent.CATEGORY_LAUNCHER)
        dart.install("com.service", "Service")

        val app = dart.call("getSingleApp", "packageName" to "com.notes", "useOldIcons" to true) as Map<*, *>

        assertEquals("com.notes", app["packageName"])
        assertEquals("Notes", app["appName"])
        // com.service has no MAIN filter and so no launcher activity, which gives an empty map;
        // useOldIcons is left out here.
        assertEquals(emptyMap<String, Any>(), dart.call("getSingleApp", "packageName" to "com.service"))
    }

    @Test
    fun launcherPackagesAndDefaultLauncher() {
        assertEquals(listOf("in.mivoro.moyemoyelauncher"), dart.call("getLauncherPackages"))
        assertEquals(true, dart.call("isDefaultLauncher"))

        // Once a second app has a HOME and DEFAULT filter, it is listed too, and isDefaultLauncher
        // answers false.
        dart.install("com.home", "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)

        assertEquals(setOf("com.home", "in.mivoro.moyemoyelauncher"), (dart.call("getLauncherPackages") as List<*>).toSet())
        assertEquals(false, dart.call("isDefaultLauncher"))
    }

    @Test
    fun isAppInstalled() {
        dart.install("com.notes", "Notes")

        assertEquals(true, dart.call("isAppInstalled", "packageName" to "com.notes"))
        assertEquals(false, dart.call("isAppInstalled", "packageName" to "com.unknown"))
        // Without a packageName argument the answer is false rather than an error.
        assertEquals(false, dart.call("isAppInstalled"))
    }

    @Test
    fun launchAppStartsItsLaunchIntent() {
        val component = dart.install("com.notes", "Notes", Intent.CATEGORY_LAUNCHER)

        assertEquals(true, dart.call("launchApp", "packageName" to "com.notes"))
        assertEquals(component, started.component)

        dart.install("com.service", "Service")
        assertEquals(false, dart.call("launchApp", "packageName" to "com.service"))
        assertEquals(false, dart.call("launchApp", "packageName" to "com.unknown"))
        // Neither failed launch started anything, and the earlier intent was already taken.
        assertNull(started)
    }

    @Test
    fun appSettingsOpenForInstalledAppsOnly() {
        dart.install("com.notes", "Notes")

        assertEquals(true, dart.call("launchAppSettings", "packageName" to "com.notes"))
        val intent = started
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.notes", intent.dataString)

        assertEquals(false, dart.call("launchAppSettings", "packageName" to "com.unknown"))
        assertNull(started)
    }

    @Test
    fun uninstallAppStartsTheUninstallScreen() {
        // Nothing is installed in this test, so uninstallApp starts its screen without checking
        // the package.
        assertEquals(true, dart.call("uninstallApp", "packageName" to "com.notes"))

        val intent = started
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals("package:com.notes", intent.dataString)
    }

    @Test
    fun makeDefaultLauncherOpensHomeSettings() {
        assertEquals(true, dart.call("makeDefaultLauncher"))

        assertEquals(Settings.ACTION_HOME_SETTINGS, started.action)
    }
}
