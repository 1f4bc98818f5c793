/*
 * Shows the server's page in a WebView and exposes a Page object to its JavaScript as TablaHost. A
 * page request goes to HostBridge on the main thread, and the reply is passed back by calling
 * tablaReceive in the page; HostBridge reaches the phone again through the HostActions methods
 * here. Lifecycle callbacks keep visibleNow current for LocationService and, in self-updating
 * builds, drive the updater. The keep-screen-on choice and the location settings sit in the same
 * preference store the service reads.
 */
package tr.com.selnoro.tabla

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/** Sunucudaki sayfayı açan WebView kabuğu; sayfa telefona `TablaHost` ile ulaşır. */
class MainActivity : Activity(), HostActions {
    private lateinit var kv: PrefsStore
    private lateinit var web: WebView
    private lateinit var bridge: HostBridge
    private lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kv = PrefsStore(this)
        val store = ProfileStore(kv)
        bridge = HostBridge(store, this, serverUrl, BuildConfig.VERSION_NAME)
        updater = Updater(this, serverUrl)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient() // bağlantılar uygulamanın içinde açılsın
        // Page is an inner class, so its calls reach this activity's bridge and web.
        web.addJavascriptInterface(Page(), "TablaHost")
        setContentView(web)
        // Ekranı açık tutma ayarı bir önceki açılıştan kalır.
        if (kv.get(KEEP_ON) == "true") window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Android 13+ uyarıları ancak izinle gösterir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(POST_NOTIFICATIONS)) {
            requestPermissions(arrayOf(POST_NOTIFICATIONS), REQ_NOTIFY)
        }
        // With a courier profile active this loads serverUrl + /kurye; with none, it loads the
        // server root.
        open(store.active()?.mode?.path ?: "")
    }

    override fun onResume() {
        super.onResume()
        visibleNow = true
        if (BuildConfig.SELF_UPDATE) {
            // Every return to the foreground checks for an update and then applies a ready one
            // with true; onStop applies with false.
            updater.check()
            updater.applyIfReady(true)
        }
    }

    override fun onPause() {
        visibleNow = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        if (BuildConfig.SELF_UPDATE) updater.applyIfReady(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Konum izni verildiyse bekleyen takip başlar.
        if (requestCode == REQ_LOCATION && granted(ACCESS_FINE_LOCATION)) startTracking()
    }

    /** Sayfanın `TablaHost` olarak gördüğü nesne. */
    inner class Page {
        @JavascriptInterface
        fun info(): String = bridge.info()

        @JavascriptInterface
        fun post(json: String) = runOnUiThread {
            // WebView must be used on the main thread, hence runOnUiThread. The string from handle
            // is pasted in as the call's argument, and the window.tablaReceive check skips the
            // call when the page defines no receiver.
            web.evaluateJavascript("window.tablaReceive && tablaReceive(${bridge.handle(json)})", null)
        }
    }

    /**
     * Only the path of the loaded URL, e.g. /kurye; null before any page has loaded.
     */
    override fun currentPath(): String? = web.url?.let { Uri.parse(it).path }

    override fun open(path: String) = web.loadUrl(serverUrl + path)

    /**
     * Read from the live window flags, which onCreate set from storage.
     */
    override fun keepScreenOn(): Boolean =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    override fun setKeepScreenOn(on: Boolean) {
        // Stored as the text true or false; onCreate reapplies the flag only for true.
        kv.put(KEEP_ON, on.toString())
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun checkUpdate(userInitiated: Boolean) = updater.check(manual = userInitiated)

    override fun requestBackgroundLocation() = requestPermissions(arrayOf(ACCESS_BACKGROUND_LOCATION), REQ_BACKGROUND)

    override fun openAppSettings() =
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))

    override fun startLocation(intervalSec: Int, minMeters: Int, locked: Boolean): JSONObject {
        kv.put(LocationService.SETTINGS, JSONObject()
            .put("intervalSec", intervalSec)
            .put("minMeters", minMeters)
            .put("locked", locked)
            .toString())
        if (granted(ACCESS_FINE_LOCATION)) startTracking()
        else requestPermissions(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), REQ_LOCATION)
        // Returned at once, so running usually stays false until the service has been created.
        return locationStatus()
    }

    override fun stopLocation() {
        stopService(Intent(this, LocationService::class.java))
        // WorkTracker is reset as well, so the next tracking session starts from empty state.
        WorkTracker(kv).reset()
    }

    /**
     * Builds on a fresh settings object, e.g. intervalSec 10, minMeters 0, locked false, then adds
     * running and the two permission states.
     */
    override fun locationStatus(): JSONObject = LocationService.settings(kv)
        .put("running", LocationService.running)
        .put("permission", granted(ACCESS_FINE_LOCATION))
        .put("background", granted(ACCESS_BACKGROUND_LOCATION))

    override fun notifyAlert(tag: String, title: String, text: String) = Alerts.notify(this, tag, title, text)

    override fun clearAlert(tag: String?) = Alerts.clear(this, tag)

    private fun startTracking() {
        startForegroundService(Intent(this, LocationService::class.java))
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        /** Ekran önde mi: onResume ile onPause arası. */
        @Volatile
        var visibleNow = false

        /** Sunucu adresi; `tabla.server` ayarı başka sunucuya (ör. bu makinedeki yedeğe) yöneltir. */
        val serverUrl: String get() = System.getProperty("tabla.server") ?: BuildConfig.SERVER_URL

        private const val KEEP_ON = "keepScreenOn"
        private const val REQ_LOCATION = 1
        private const val REQ_BACKGROUND = 2
        private const val REQ_NOTIFY = 3
    }
}
