/*
 * Tests nox_moye_event_channel. While Dart listens, package broadcasts reach the activity's
 * receiver and become strings such as installed: com.notes, uninstalled:, updated: and changed:.
 * Cancelling the stream or destroying the activity stops these events. Removals and additions that
 * are part of a replacement, partial component changes, and intents without a package are not
 * reported.
 */
package `in`.mivoro.moyemoyelauncher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The event channel `nox_moye_event_channel` and the package broadcasts behind it. */
@RunWith(RobolectricTestRunner::class)
class PackageEventsTest {
    private val dart = Dart()
    private val events = mutableListOf<Any?>()

    private fun broadcast(action: String, packageName: String?, build: Intent.() -> Unit = {}) {
        // The data is package: followed by the name, such as package:com.notes, or there is no
        // data when packageName is null.
        val intent = Intent(action, packageName?.let { Uri.parse("package:$it") }).apply(build)
        dart.activity.sendBroadcast(intent)
        // Idling delivers the broadcast before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun changed(packageName: String, vararg components: String) = broadcast(Intent.ACTION_PACKAGE_CHANGED, packageName) {
        putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, arrayOf(*components))
    }

    private fun all(packageName: String) {
        broadcast(Intent.ACTION_PACKAGE_ADDED, packageName)
        broadcast(Intent.ACTION_PACKAGE_REMOVED, packageName)
        broadcast(Intent.ACTION_PACKAGE_REPLACED, packageName)
        changed(packageName, packageName)
    }

    @Test
    fun eventsArriveOnlyWhileListening() {
        dart.messenger.listen("nox_moye_event_channel") { events.add(it) }
        all("com.notes")
        dart.messenger.cancel("nox_moye_event_channel")
        // These are sent after cancel, so none of the com.maps broadcasts appear.
        all("com.maps")
        dart.controller.pause().stop().destroy()

        assertEquals(listOf("installed: com.notes", "uninstalled: com.notes", "updated: com.notes",
            "changed: com.notes"), events)
    }

    @Test
    fun noEventsAfterTheActivityIsDestroyed() {
        dart.messenger.listen("nox_moye_event_channel") { events.add(it) }
        dart.controller.pause().stop().destroy()

        all("com.notes")

        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun updatesPartialChangesAndNamelessEventsAreNotReported() {
        dart.messenger.listen("nox_moye_event_channel") { events.add(it) }
        // EXTRA_REPLACING marks the removal and addition halves of an update, and neither half is
        // reported.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.notes") { putExtra(Intent.EXTRA_REPLACING, true) }
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.notes") { putExtra(Intent.EXTRA_REPLACING, true) }
        changed("com.notes", "com.notes", "com.notes.Widget")
        // A list that names a component, with or without the package, is a partial change, unlike
        // the list holding just the package in the first test.
        changed("com.notes", "com.notes.Widget")
        val receiver = shadowOf(dart.activity.application).registeredReceivers.single().broadcastReceiver
        // Called directly, the receiver gets an intent with no data and therefore no package name.
        receiver.onReceive(dart.activity, Intent(Intent.ACTION_PACKAGE_ADDED))

        assertEquals(emptyList<Any>(), events)
    }
}
