/*
 * Reads app usage data from the system usage-stats service and turns each event into a map with
 * packageName, timestamp and eventType keys. hasUsageAccess checks whether the app can read usage
 * data, and openUsageAccessSettings opens the screen where that access is granted; the two query
 * methods return data only once it is. queryUsageEvents reads a given time window on the calling
 * thread, while queryRecentEvents reads the last 24 hours on the IO dispatcher.
 */
package app.device

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.util.Calendar

class UsageHelper {
    fun hasUsageAccess(context: Context): Boolean {
        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

        // Asks for daily stats from the epoch up to now, so any recorded usage at all makes the
        // list non-empty.
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            0,
            Calendar.getInstance().timeInMillis
        )

        // If permission isn't granted, stats will be empty
        return stats!!.isNotEmpty()
    }

    fun queryUsageEvents(
        context: Context,
        startTime: Long,
        endTime: Long
    ): List<Map<String, Any>> {

        val usageStatsManager =
            context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

        val usageEvents = usageStatsManager.queryEvents(startTime, endTime)
        val events = mutableListOf<AppUsageEvent>()

        while (usageEvents.hasNextEvent()) {
            // A new Event is filled on each pass, and its fields are copied into an AppUsageEvent
            // right away.
            val event = UsageEvents.Event()
            usageEvents.getNextEvent(event)

            events.add(
                AppUsageEvent(event.packageName, event.timeStamp, event.eventType)
            )
        }

        // Convert each event to a key/value map
        return events.map { e ->
            mapOf(
                "packageName" to e.packageName,
                "timestamp" to e.timestamp,
                "eventType" to e.eventType
            )
        }
    }

    suspend fun queryRecentEvents(context: Context, now: Long): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            val usageStatsManager =
                context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

            val events = mutableListOf<Map<String, Any>>()
            // The window is the 24 hours before now: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            val usageEvents = usageStatsManager.queryEvents(
                now - 24 * 60 * 60 * 1000,
                now
            )

            // One Event is reused, and its fields are copied into each map before the next
            // getNextEvent overwrites them.
            val event = UsageEvents.Event()
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event)
                events.add(
                    mapOf(
                        "packageName" to event.packageName,
                        "timestamp" to event.timeStamp,
                        "eventType" to event.eventType
                    )
                )
                // Yield periodically to allow cancellation checks
                if (events.size % 100 == 0) {
                    yield()
                }
            }

            events.toList()
        }
    }

    fun openUsageAccessSettings(context: Context) {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
            // Points the settings screen at this app.
            data = Uri.fromParts("package", context.packageName, null)
        }
        context.startActivity(intent)
    }
}
