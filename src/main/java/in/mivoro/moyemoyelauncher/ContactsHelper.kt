/*
 * Reports whether READ_CONTACTS is granted to this app by comparing checkSelfPermission's answer
 * with PERMISSION_GRANTED.
 */
package `in`.mivoro.moyemoyelauncher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object ContactsHelper {
    fun hasContactsPermission(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
    }
}
