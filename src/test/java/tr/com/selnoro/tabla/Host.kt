/*
 * Plays the phone and its user for tests. It launches MainActivity under Robolectric, calls
 * TablaHost as the page would, runs the services the app starts and stops, and simulates
 * locations, permission grants and install results. post, act and settle share one activity
 * controller and at most one service controller, and news keeps what it last reported so each call
 * lists only changes.
 */
package tr.com.selnoro.tabla

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Telefonun ve kullanıcının payı: MainActivity'yi açar, sayfa gibi `TablaHost`'a yazar,
 * uygulamanın başlattığı hizmetleri sistem gibi yürütür ve arka plan işini bekler.
 */
class Host(serve: Boolean = true) {
    init {
        // Reading dir starts the test server and sets tabla.server. This init runs before ctl
        // below builds MainActivity, so the first page already loads from that server.
        if (serve) dir
    }

    val app = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity through create, start and resume, so visibleNow is already true.
     */
    val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = ctl.get()
    val web get() = shadowOf(shadowOf(activity).contentView as WebView)
    val nm: NotificationManager = app.getSystemService(NotificationManager::class.java)
    private var service: ServiceController<LocationService>? = null
    private var toasts = 0
    private var dialog: AlertDialog? = null
    private var notices = emptySet<String>()

    /** Sayfanın göndereceği gibi bir istek; dönen yanıt. */
    fun post(json: String): JSONObject {
        (web.getJavascriptInterface("TablaHost") as MainActivity.Page).post(json)
        // Page.post only queues work on the main looper; idling runs it so the reply script
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        // From window.tablaReceive && tablaReceive({...}) this keeps {...} by cutting before the
        // argument and dropping the closing parenthesis.
        return JSONObject(web.lastEvaluatedJavascript.substringAfter("tablaReceive(").dropLast(1))
    }

    /** Bir satırlık eylem; JSON (ya da başka her şey) sayfadan gelmiş sayılır. Yanıt varsa döner. */
    fun act(line: String): JSONObject? {
        // Words are split on any whitespace, e.g. fix 41.01 28.97 or install ok; an unknown first
        // word sends the whole line as a page request.
        val w = line.trim().split(Regex("\\s+"))
        when (w[0]) {
            "fix" -> fix(w[1].toDouble(), w[2].toDouble())
            "tap" -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            "grant" -> grant()
            "home" -> ctl.pause().stop()
            "show" -> ctl.restart().resume()
            "install" -> install(w.getOrNull(1) == "ok")
            else -> return post(line)
        }
        return null
    }

    /** GPS'ten bir dakika sonra gelen konum. */
    fun fix(lat: Double, lng: Double) {
        // The main looper clock moves a minute forward first, so each simulated location arrives a
        // minute after the previous step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    /** Son izin isteğine kullanıcı "izin ver" der. */
    fun grant() {
        // Does nothing when the activity never requested a permission.
        val req = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
    }

    /** Sistem bekleyen kurulumu bitirir ve sonucu uygulamanın verdiği alıcıya yollar. */
    fun install(ok: Boolean) {
        HeldSession.status!!.sendIntent(app, 0, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, if (ok) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, if (ok) null else "INSTALL_FAILED"), null, null)
        // On success this also sends the package-replaced broadcast that follows an update.
        if (ok) app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
    }

    /** Arka plan işini `until` doğru olana dek (en çok `seconds`) bekler; başlatılan hizmetleri yürütür. */
    fun settle(seconds: Int = 1, until: () -> Boolean = { false }) {
        // The deadline is wall-clock time because the service posts on a real executor thread.
        val end = System.currentTimeMillis() + seconds * 1000L
        // The loop body runs at least once, so settle(0) still idles the looper and handles
        // service starts and stops.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                // The first start creates the service; later starts reuse it and only deliver
                // another start command.
                service = (service ?: Robolectric.buildService(LocationService::class.java, it).create())
                    .apply { startCommand(0, 1) }
            }
            generateSequence { shadowOf(app).nextStoppedService }.forEach {
                // A stop destroys the service, running its onDestroy, which clears running.
                service?.destroy()
                service = null
            }
            Thread.sleep(50)
        } while (!until() && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Son adımdan beri çıkan toast, pencere ve bildirimler. */
    fun news(): List<String> = buildList {
        // Only the latest toast is reported, and only when the count has grown since the last
        // call.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            add("toast: " + ShadowToast.getTextOfLatestToast())
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
            dialog = it
            add("pencere: ${shadowOf(it).title} | ${shadowOf(it).message}")
        }
        // Notifications are compared as text, so a changed title shows as one added line and one
        // removed line.
        val now = nm.activeNotifications.map {
            val e = it.notification.extras
            "[${it.tag ?: it.id}] ${e.getCharSequence(Notification.EXTRA_TITLE)} | ${e.getCharSequence(Notification.EXTRA_TEXT) ?: ""}"
        }.toSet()
        (now - notices).forEach { add("bildirim: $it") }
        (notices - now).forEach { add("bildirim kalktı: $it") }
        notices = now
    }

    companion object {
        /** Testlerin yedek sunucusunun klasörü; ilk kullanımda sunucu açılır ve uygulama ona yöneltilir. */
        val dir: File by lazy {
            Files.createTempDirectory("tabla").toFile().also {
                val server = TablaServer.start(0, it.toPath())
                // Port 0 lets the system choose a free port.
                System.setProperty("tabla.server", "http://127.0.0.1:${server.address.port}")
            }
        }
    }
}
