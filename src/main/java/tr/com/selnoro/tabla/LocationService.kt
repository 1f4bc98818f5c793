/*
 * Runs in the foreground, requests GPS updates with the saved interval and distance, and posts
 * each new position to the courier location endpoint on one background thread, using the courier
 * profile's device key. A work list in the reply goes to WorkTracker together with whether the
 * activity is visible, and its decision posts, clears or leaves the work alert. The companion's
 * running flag and settings let MainActivity report status without binding to the service.
 */
package tr.com.selnoro.tabla

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/** Kurye konumunu sunucuya gönderen ön plan hizmeti; yanıttaki işler bildirime dönüşür. */
class LocationService : Service(), LocationListener {
    /**
     * A single thread keeps posts in arrival order and off the main looper that delivers
     * locations.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var kv: PrefsStore

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        kv = PrefsStore(this)
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notice = Notification.Builder(this, Alerts.channel(this))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Konum paylaşılıyor")
            .setOngoing(true)
            .build()
        // Called on every start command, because a service launched with startForegroundService
        // must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notice)
        // Aynı dinleyiciyle yeni istek eskisinin yerine geçer.
        val s = settings(kv)
        // With no saved settings, this asks for updates every 30000 ms and after 50 m of movement.
        getSystemService(LocationManager::class.java).requestLocationUpdates(
            LocationManager.GPS_PROVIDER, s.getLong("intervalSec") * 1000, s.getInt("minMeters").toFloat(), this, mainLooper,
        )
        // If the system recreates the service, onStartCommand reads the settings from storage
        // again instead of from the intent.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        getSystemService(LocationManager::class.java).removeUpdates(this)
        io.shutdown()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        // runCatching swallows network or JSON failures, so one bad request does not stop later
        // ones.
        io.execute { runCatching { send(location) } }
    }

    // Android 11 altı bunları da çağırır.
    @Deprecated("Android 10 ve öncesi için")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    /** Konumu kurye anahtarıyla gönderir; yanıttaki `work` bildirime dönüşür. */
    private fun send(location: Location) {
        val key = ProfileStore(kv).get(Screen.KURYE)?.deviceKey ?: return
        val conn = URL(MainActivity.serverUrl + Screen.KURYE.path + "/location").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-Terminal-Key", key)
            val fix = JSONObject()
                .put("lat", location.latitude)
                .put("lng", location.longitude)
                .put("accuracy", location.accuracy.toDouble())
                .put("time", location.time)
            conn.outputStream.use { it.write(fix.toString().toByteArray()) }
            // A reply other than 200 leaves the alert untouched.
            if (conn.responseCode != 200) return
            val work = WorkTracker.parse(JSONObject(conn.inputStream.bufferedReader().readText())) ?: return
            when (val d = WorkTracker(kv).update(work, quiet = MainActivity.visibleNow)) {
                is WorkTracker.Decision.Notify -> Alerts.notify(this, WorkTracker.TAG, d.title, d.text)
                WorkTracker.Decision.Clear -> Alerts.clear(this, WorkTracker.TAG)
                WorkTracker.Decision.None -> Unit
            }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Takip ayarlarının (intervalSec, minMeters, locked) anahtarı. */
        const val SETTINGS = "location"
        private const val NOTIFICATION_ID = 9

        /**
         * Set in onCreate and cleared in onDestroy; MainActivity reports it as running.
         */
        @Volatile
        var running = false

        /** Kayıtlı takip ayarları; yoksa HostBridge'in varsayılanları. */
        fun settings(kv: KeyValueStore) =
            JSONObject(kv.get(SETTINGS) ?: """{"intervalSec":30,"minMeters":50,"locked":false}""")
    }
}
