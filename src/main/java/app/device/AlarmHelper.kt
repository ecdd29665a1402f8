/*
 * Connects the app to the device's alarm clock: setAlarm hands an alarm request to whichever app
 * handles the set-alarm intent, and getNextAlarm reads the next scheduled alarm from the system
 * alarm service and returns it as a map.
 */
package app.device

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.AlarmClock

class AlarmHelper(private val activity: Activity, private val context: Context) {

    fun setAlarm(hour: Int, minutes: Int, message: String?, skipUi: Boolean?) {
        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, hour)
            putExtra(AlarmClock.EXTRA_MINUTES, minutes)
            putExtra(AlarmClock.EXTRA_MESSAGE, message)
            putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi)
        }

        activity.startActivity(intent)
    }

    fun getNextAlarm(): HashMap<String, Any?>? {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val alarmClockInfo = alarmManager.nextAlarmClock

        // Returns null when no alarm clock is scheduled; otherwise the timestamp is the alarm's
        // trigger time in milliseconds since the epoch.
        return alarmClockInfo?.let {
            hashMapOf<String, Any?>().apply {
                put("timestamp", it.triggerTime)
                put("title", "Replace this with actual title")
            }
        }
    }
}
