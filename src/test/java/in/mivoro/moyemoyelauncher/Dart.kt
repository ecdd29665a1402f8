/*
 * Drives MainActivity the way Dart would. Robolectric builds and sets up the activity, whose
 * Flutter engine supplies the binary messenger. send posts a MethodCall on nox_moye_channel and
 * pumps the main looper until an Answer records the reply: a success, an error or notImplemented,
 * and whether it came on the main thread. install registers apps through the package-manager
 * shadow so that the channel's handlers can find them.
 */
package `in`.mivoro.moyemoyelauncher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: starts MainActivity on Robolectric and talks to it through the stand-in. */
class Dart {
    /**
     * setup() takes the activity through create, start and resume, so configureFlutterEngine has
     * run before any call.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    /** Sends a call on `nox_moye_channel` and idles the main looper until it is answered. */
    fun send(method: String, arguments: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        messenger.send("nox_moye_channel", MethodCall(method, arguments), answer)
        // After 30 seconds without a reply, the Answer comes back with done false, which DartSide
        // prints as no answer.
        val deadline = System.currentTimeMillis() + 30_000
        while (!answer.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return answer
    }

    fun call(method: String, vararg arguments: Pair<String, Any?>): Any? =
        send(method, if (arguments.isEmpty()) null else mapOf(*arguments)).value

    /** Installs an app whose one activity is MAIN with [categories], through Robolectric's shadows. */
    fun install(packageName: String, label: String, vararg categories: String): ComponentName {
        val packages = shadowOf(activity.packageManager)
        val component = ComponentName(packageName, "$packageName.Main")
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = label
        // With no categories, no intent filter is added: the package still exists, as
        // isAppInstalled shows, but it has nothing to launch.
        if (categories.isNotEmpty()) {
            packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                categories.forEach { addCategory(it) }
            })
        }
        return component
    }
}

class Answer : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    var onMainThread = false

    override fun success(result: Any?) = answered { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answered { error = "$errorCode: $errorMessage" }

    override fun notImplemented() = answered { notImplemented = true }

    private fun answered(record: () -> Unit) {
        record()
        onMainThread = Looper.getMainLooper().isCurrentThread
        done = true
    }
}
