/*
 * Tests the device methods of nox_moye_channel and what MainActivity does on start and on a new
 * intent. Robolectric shadows set the device state before each call through Dart: usage events and
 * stats, alarm clocks, window insets, display modes and granted permissions. Each test then checks
 * the answer, the started intent or the changed window. Usage queries answer lists of maps with
 * packageName, timestamp and eventType, and a missing usage service answers an error coded
 * USAGE_STATS_ERROR. Calls from the platform to Dart are caught by installing a Dart-side handler
 * on the same channel.
 */
package `in`.mivoro.moyemoyelauncher

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.AlarmClock
import android.provider.Settings
import android.view.Display
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowUsageStatsManager
import java.io.File

/** The device jobs of `nox_moye_channel`, the start, and the calls the platform sends to Dart. */
@RunWith(RobolectricTestRunner::class)
class DeviceChannelTest {
    private val dart = Dart()
    private val activity get() = dart.activity
    /**
     * Each read takes the next started intent out of Robolectric's queue.
     */
    private val started get() = shadowOf(activity).nextStartedActivity
    private val usage get() = shadowOf(activity.getSystemService(UsageStatsManager::class.java))
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private val hour = 60 * 60 * 1000L

    @Test
    fun startAsksForATransparentBackground() {
        // A ColorDrawable of color 0, which is Color.TRANSPARENT.
        assertEquals(0, (shadowOf(activity.window).backgroundDrawable as ColorDrawable).color)
    }

    @Test
    fun usageMapHoldsTheDayBeforeTheGivenTime() {
        val now = 1_700_000_000_000L
        usage.addEvent("com.notes", now - 2 * hour, UsageEvents.Event.ACTIVITY_RESUMED)
        // Trace: 2 hours before now lies within the 24 hours before now and 25 hours does not, so
        // only com.notes comes back.
        usage.addEvent("com.maps", now - 25 * hour, UsageEvents.Event.ACTIVITY_RESUMED)

        val answer = dart.call("getUsageMap", "currentUtcTs" to now)

        assertEquals(listOf(mapOf("packageName" to "com.notes", "timestamp" to now - 2 * hour,
            "eventType" to UsageEvents.Event.ACTIVITY_RESUMED)), answer)
    }

    @Test
    fun usageFailureAnswersAnError() {
        // Without the service, getUsageMap answers an error, which Answer stores as code: message
        // with the code first.
        shadowOf(activity).removeSystemService(Context.USAGE_STATS_SERVICE)

        assertTrue(dart.send("getUsageMap").error!!.startsWith("USAGE_STATS_ERROR"))
    }

    @Test
    fun usageMapBetweenTimesHoldsOnlyThatRange() {
        usage.addEvent("com.early", 1_000L, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.inside", 2_000L, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("com.late", 3_000L, UsageEvents.Event.ACTIVITY_RESUMED)

        // Only the event at 2000 lies between 1500 and 2500, and it is a PAUSED event, so event
        // types other than RESUMED are kept too.
        val answer = dart.call("getUsageMapBetweenTime", "startTs" to 1_500L, "endTs" to 2_500L) as List<*>

        assertEquals(listOf("com.inside"), answer.map { (it as Map<*, *>)["packageName"] })
    }

    @Test
    fun usageAccessIsSeenFromUsageStats() {
        // With no usage stats recorded, access reads as absent.
        assertEquals(false, dart.call("checkIfHasUsageAccess"))

        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName("com.notes").setFirstTimeStamp(1_000L).setLastTimeStamp(2_000L).build())

        assertEquals(true, dart.call("checkIfHasUsageAccess"))
    }

    @Test
    fun usageAccessSettingsOpenForThisApp() {
        assertEquals(true, dart.call("gotoUsageAccessSettings"))

        val intent = started
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        // The data URI names this app's own package.
        assertEquals("package:in.mivoro.moyemoyelauncher", intent.dataString)
    }

    @Test
    fun createAlarmStartsTheSetAlarmAction() {
        dart.call("createAlarm", "hour" to 7, "minutes" to 30, "title" to "Wake", "skipUi" to false)
        val intent = started
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.action)
        assertEquals(7, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(30, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertEquals("Wake", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        assertEquals(false, intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true))

        // With no arguments the defaults are hour 0, minutes 0, an empty message and skipUi true,
        // and the call answers true.
        assertEquals(true, dart.call("createAlarm"))
        val plain = started
        assertEquals(0, plain.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(0, plain.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertEquals("", plain.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        assertEquals(true, plain.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
    }

    @Test
    fun nextAlarmIsTheNextAlarmClock() {
        assertNull(dart.call("getNextAlarm"))

        val alarms = activity.getSystemService(AlarmManager::class.java)
        // FLAG_IMMUTABLE is given because Android 12 and later require a mutability flag on every
        // PendingIntent.
        val show = PendingIntent.getActivity(activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        alarms!!.setAlarmClock(AlarmManager.AlarmClockInfo(1_900_000_000_000L, show), show)

        // The answer carries the alarm's trigger time as timestamp.
        assertEquals(1_900_000_000_000L, (dart.call("getNextAlarm") as Map<*, *>)["timestamp"])
    }

    @Test
    fun restartAppRelaunchesThenEndsTheProcess() {
        var exitStatus: Int? = null
        // checkExit records the status and throws, so System.exit does not end the test JVM;
        // checkPermission is empty, so every other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit")
            }
        })
        try {
            dart.send("restartApp")
        } finally {
            // The manager is removed in finally so that later tests run without it even if send
            // throws.
            System.setSecurityManager(null)
        }

        assertEquals(0, exitStatus)
        val intent = started
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The mask keeps only these two flags, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun setWallpaperTakesAnImageFile() {
        val file = File.createTempFile("wallpaper", ".png")
        // The image is a 6 by 4 PNG, so a stored wallpaper width of 6 shows it came from this
        // file.
        file.outputStream().use { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertEquals(true, dart.call("setWallpaper", "imagePath" to file.path))
        val wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertEquals(6, wallpaper!!.width)

        assertEquals(false, dart.call("setWallpaper", "imagePath" to file.path + ".missing"))
    }

    private fun hide(types: Int) {
        activity.window.insetsController!!.hide(types)
        // Idling runs whatever hide posted to the main looper before the next call reads the bars.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun systemBarsAreAsTheWindowShowsThem() {
        assertEquals(true, dart.call("isStatusBarVisible"))

        hide(WindowInsets.Type.statusBars())

        assertEquals(false, dart.call("isStatusBarVisible"))
        // Hiding the status bar leaves the navigation bar visible.
        assertEquals(true, dart.call("isNavigationBarVisible"))
        hide(WindowInsets.Type.navigationBars())
        assertEquals(false, dart.call("isNavigationBarVisible"))
    }

    @Test
    fun expandStatusBarAnswersTrue() {
        assertEquals(true, dart.call("expandStatusBar"))
    }

    @Test
    fun optimalRefreshRateIsTheFastestModeNotSmaller() {
        val display = activity.display!!
        val width = display.mode.physicalWidth
        val height = display.mode.physicalHeight
        // The modes are 60 and 120 Hz at full size and 144 Hz at half size; mode 2 wins because
        // the 144 Hz mode does not match the current size.
        ShadowDisplayManager.setSupportedModes(display.displayId, Display.Mode(1, width, height, 60f),
            Display.Mode(2, width, height, 120f), Display.Mode(3, width / 2, height / 2, 144f))

        assertEquals(true, dart.call("setOptimalRefreshRate"))

        assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    }

    @Test
    fun contactsPermissionIsAsGranted() {
        // Robolectric grants no runtime permission until the test grants it.
        assertEquals(false, dart.call("hasContactsPermission"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)

        assertEquals(true, dart.call("hasContactsPermission"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(dart.send("noSuchMethod").notImplemented)
    }

    @Test
    fun newIntentIsKeptAndToldToDart() {
        val received = mutableListOf<String>()
        // Replaces the listener so that each call the platform sends to Dart is recorded by its
        // method name.
        dart.messenger.setDartHandler("nox_moye_channel") { call, _ -> received.add(call.method) }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

        dart.controller.newIntent(intent)

        assertEquals(listOf("onNewIntent"), received)
        // The very same Intent object is now the activity's intent.
        assertSame(intent, activity.intent)
    }
}
