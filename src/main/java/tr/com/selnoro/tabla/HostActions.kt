/*
 * Lists the phone-side actions a page request can trigger. MainActivity implements every one,
 * mostly by handing off to Alerts, LocationService, the updater or window flags, and startLocation
 * returns the same JSON that locationStatus builds.
 */
package tr.com.selnoro.tabla

import org.json.JSONObject

/** HostBridge'in telefondan istediği işler; MainActivity yapar. */
interface HostActions {
    /** Sayfanın sunucudaki yolu. */
    fun currentPath(): String?
    fun open(path: String)
    fun keepScreenOn(): Boolean
    fun setKeepScreenOn(on: Boolean)
    fun checkUpdate(userInitiated: Boolean)
    fun requestBackgroundLocation()
    fun openAppSettings()
    /** Konum takibini başlatır ve durumunu döndürür. */
    fun startLocation(intervalSec: Int, minMeters: Int, locked: Boolean): JSONObject
    fun stopLocation()
    fun locationStatus(): JSONObject
    fun notifyAlert(tag: String, title: String, text: String)
    fun clearAlert(tag: String?)
}
