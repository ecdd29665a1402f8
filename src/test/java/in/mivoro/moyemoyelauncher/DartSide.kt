package `in`.mivoro.moyemoyelauncher

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the Dart side against MainActivity on Robolectric's device. Run it with
 * `mvn -q test -Dtest=DartSide -Dcalls="getInstalledApps useOldIcons=false; getUsageMap"`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.listen("nox_moye_event_channel") { event -> println("event: $event") }
        messenger.setDartHandler("nox_moye_channel") { call, _ ->
            println("platform sends: ${call.method} ${call.arguments}")
        }
        val calls = System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (text in calls) {
            val words = text.split(Regex("\\s+"))
            val arguments = words.drop(1).associate { word ->
                val (key, value) = word.split('=', limit = 2)
                key to parse(value)
            }
            var answer: String? = null
            messenger.send("nox_moye_channel", MethodCall(words[0], arguments.ifEmpty { null }),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        answer = shorten(result)
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        answer = "error $errorCode: $errorMessage"
                    }

                    override fun notImplemented() {
                        answer = "not implemented"
                    }
                })
            val deadline = System.currentTimeMillis() + 30_000
            while (answer == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            println("${words[0]} -> ${answer ?: "no answer"}")
        }
    }

    // As Flutter's codec hands them on: Boolean, Int when it fits, else Long, else String.
    private fun parse(value: String): Any = value.toBooleanStrictOrNull() ?: value.toIntOrNull()
        ?: value.toLongOrNull() ?: value

    // Long Base64 icons are cut to their start and length.
    private fun shorten(value: Any?): String = when (value) {
        is String -> if (value.length > 60) "${value.take(40)}…(${value.length} chars)" else value
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${shorten(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { shorten(it) }
        else -> value.toString()
    }
}
