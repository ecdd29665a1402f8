/*
 * A manual runner: it reads calls from the calls system property, sends each one through Dart, and
 * prints the reply in shortened form. Each call is a method name followed by key=value words, and
 * calls are separated by semicolons. Events and calls that the platform sends toward Dart are
 * printed as they come.
 */
package `in`.mivoro.moyemoyelauncher

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the Dart side against MainActivity on Robolectric's device. Run it with
 * `mvn -q test -Dtest=DartSide -Dcalls="getInstalledApps useOldIcons=false; getUsageMap"`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val dart = Dart()
        dart.messenger.listen("nox_moye_event_channel") { event -> println("event: $event") }
        dart.messenger.setDartHandler("nox_moye_channel") { call, _ ->
            println("platform sends: ${call.method} ${call.arguments}")
        }
        // With the property absent, the text is empty and no call runs; empty pieces, such as one
        // after a trailing semicolon, are dropped.
        val calls = System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (text in calls) {
            val words = text.split(Regex("\\s+"))
            // Splitting with limit 2 keeps any later = inside the value; a word without = fails
            // the destructuring with IndexOutOfBoundsException.
            val arguments = words.drop(1).associate { word ->
                val (key, value) = word.split('=', limit = 2)
                // parse turns true into a Boolean, 7 into an Int, 3000000000 into a Long, and
                // anything else stays a String.
                key to parse(value)
            }
            val answer = dart.send(words[0], arguments.ifEmpty { null })
            // The error is checked first; "no answer" means the deadline in send passed without a
            // reply.
            val said = when {
                answer.error != null -> "error ${answer.error}"
                answer.notImplemented -> "not implemented"
                // Strings longer than 60 characters, such as a 100-character icon, print as their
                // first 40 characters and …(100 chars), also inside maps and lists.
                answer.done -> shorten(answer.value)
                else -> "no answer"
            }
            println("${words[0]} -> $said")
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
