/*
 * Checks a server for a newer release, downloads and hash-checks the APK, and installs it through
 * a PackageInstaller session. An instance tied to an activity runs check, the onReady dialogs and
 * apply on one background thread, and a shared busy flag turns away a new job while one is
 * running. Progress is kept in shared preferences: the pending file, its code and name after a
 * download, the failure count from failed, and the notify flag. The companion functions read only
 * those preferences and a Context, so UpdateStatusReceiver can call them after the activity is
 * gone. An install ends in onPackageReplaced, which clears every key.
 */
package tr.com.selnoro.tabla

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Sunucudan yeni sürümü denetler, indirir ve PackageInstaller ile kurar.
 */
class Updater(
    private val activity: Activity,
    private val serverUrl: String,
) {
    /**
     * The companion functions reopen this same preferences file by name, so both sides see the
     * same keys.
     */
    private val prefs = prefs(activity)
    /**
     * One thread, so the fetches queued by check and the installs queued by apply run one after
     * another.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Set on the calling thread and cleared on the io thread, hence volatile; check, apply and
     * applyIfReady return early while it is true.
     */
    @Volatile
    private var busy = false
    /**
     * Kept in memory only, so a new Updater instance checks again at once.
     */
    private var lastCheck = 0L
    /**
     * Limits the automatic prompt in onReady to once per Updater instance.
     */
    private var askedThisRun = false

    /** Otomatik güncelleme için gereken iznin verilip verilmediği. */
    val silent: Boolean get() = canInstallSilently(activity)

    /**
     * İndirilmiş sürüm hazırsa: sessiz kuruluma izin varsa sormadan kurar; yoksa
     * yalnızca ekran görünürken kullanıcıya sorar.
     */
    fun applyIfReady(visible: Boolean) {
        // Nothing happens while a job is running or when no downloaded build above the installed
        // one exists.
        if (busy || !ready) return
        if (silent || visible) {
            // With silent permission the install starts even off screen; without it only a visible
            // screen gets the onReady(false) prompt.
            if (silent) apply() else onReady(false)
        }
    }

    /**
     * Manual checks skip the hourly throttle. Example: an automatic call 30 minutes after the last
     * one returns at once, while a manual call goes ahead.
     */
    fun check(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        if (busy || (!manual && now - lastCheck < HOUR)) return
        // Stamped before the fetch, so a failed automatic check also waits an hour.
        lastCheck = now
        busy = true
        io.execute {
            try {
                // fetch throws on a non-200 status and getLong throws when versionCode is missing;
                // both end in the catch below.
                val info = JSONObject(String(fetch("$serverUrl/releases/android/latest.json"), Charsets.UTF_8))
                val code = info.getLong("versionCode")
                val name = info.optString("versionName")

                // Yeni değilse inme; elle istendiyse ve sunucudaki sürüm yüklü olandan büyükse yine de in.
                if (!UpdatePolicy.isNewer(code, installedCode(activity), prefs.getLong(KEY_FAILED_CODE, 0), prefs.getInt(KEY_FAILURES, 0)) &&
                    (!manual || code <= installedCode(activity))
                ) {
                    // Reached when UpdatePolicy.isNewer rejects the code and the check is not a
                    // manual one for a higher code; only manual checks report anything.
                    if (manual) activity.runOnUiThread { toast("tabla güncel (0.1.2).") }
                    return@execute
                }
                // İndir. Daha önce aynı sürüm indirildiyse tekrar çekmez.
                if (pendingFile(activity) == null || prefs.getLong(KEY_CODE, 0) != code) download(info, code, name)
                // Dialogs need the UI thread; onReady checks ready again itself.
                activity.runOnUiThread { onReady(manual) }
            } catch (e: Exception) {
                // Automatic checks fail quietly, and only manual ones show the exception message.
                if (manual) activity.runOnUiThread { toast("Güncelleme denetlenemedi: ${e.message}") }
            } finally {
                // The finally also runs after the early return, so every path frees the next job.
                busy = false
            }
        }
    }

    /**
     * True only when the stored file exists and its stored code is above the installed one.
     */
    val ready: Boolean get() = isReady(activity)

    private fun onReady(manual: Boolean) {
        // A finishing activity cannot host a dialog, so nothing is shown.
        if (!ready || activity.isFinishing) return
        val name = prefs.getString(KEY_NAME, "") ?: ""

        if (manual) {
            // Kullanıcı elle istedi: doğrudan kurulumu sor.
            AlertDialog.Builder(activity)
                .setTitle("Yeni sürüm: $name")
                .setMessage("tabla güncellemesi indirildi. Şimdi kurulsun mu? Uygulama birkaç saniye içinde kapanır; çıkan \"tabla güncellendi\" bildirimine ya da tabla simgesine dokunarak yeniden açın.")
                .setPositiveButton("Kur") { _, _ -> apply() }
                .setNegativeButton("Sonra", null)
                .show()
            return
        }

        // Otomatik denetimlerde yalnızca bu oturumda bir kez sor; sessiz kurulum izni varsa hiç sorma.
        if (askedThisRun || silent) return
        // Set before the dialog appears, so a dismissed prompt is not shown again by this
        // instance.
        askedThisRun = true

        // On Android 12 and later the dialog asks for the unknown-sources permission instead of
        // installing. Once it is granted, silent turns true and applyIfReady installs without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Sessiz güncellemeye izin yok: bir kez izin istenir.
            AlertDialog.Builder(activity)
                .setTitle("Otomatik güncelleme izni")
                .setMessage("tabla'nın yeni sürümleri kendiliğinden kurabilmesi için bir kez izin verin: açılan ekranda \"Bu kaynaktan izin ver\"i açıp geri dönün. Sonraki güncellemeler size sorulmadan, telefon boştayken kurulur.")
                .setPositiveButton("İzin ver") { _, _ ->
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                    )
                }
                .setNegativeButton("Sonra", null)
                .show()
        } else {
            // Android 12 altı sessiz kurulamaz.
            AlertDialog.Builder(activity)
                .setTitle("Yeni sürüm: $name")
                .setMessage("tabla güncellemesi hazır. Şimdi kurulsun mu? Bir dakikadan kısa sürer.")
                .setPositiveButton("Güncelle") { _, _ -> apply() }
                .setNegativeButton("Sonra", null)
                .show()
        }
    }

    /**
     * Does nothing when no pending file exists or a job is running. The outcome arrives later at
     * UpdateStatusReceiver, not here.
     */
    fun apply() {
        val file = pendingFile(activity) ?: return
        if (busy) return
        busy = true
        io.execute {
            try {
                // Only writing and committing the session happen here, and any throw is recorded
                // against the pending code.
                install(activity, file)
            } catch (e: Exception) {
                failed(activity, e.message)
                activity.runOnUiThread { toast("Güncelleme kurulamadı: ${e.message}") }
            } finally {
                busy = false
            }
        }
    }

    /**
     * Fetches the APK named by the release JSON, and uses tabla.apk when the name is absent.
     */
    private fun download(info: JSONObject, code: Long, name: String) {
        val apk = info.optString("apk", "tabla.apk")
        val bytes = fetch("$serverUrl/releases/android/$apk")

        // Özeti tutmayan dosyayı kaydetme.
        val sum = info.optString("sha256").lowercase()
        // The digest is hex-encoded in lowercase to match the lowercased expected sum.
        val got = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // A mismatch throws before any old file is deleted or any key is changed.
        if (sum.isNotBlank() && sum != got) error("dosya bozuk indi")

        val dir = File(activity.filesDir, "updates").apply { mkdirs() }
        // Earlier downloads are deleted first, so the directory holds at most the new file.
        dir.listFiles()?.forEach { it.delete() } // eski çöpü biriktirme
        val file = File(dir, "tabla-$name.apk")
        file.writeBytes(bytes)
        // The keys are written only after the bytes are on disk; apply() stores them
        // asynchronously.
        prefs.edit().putLong(KEY_CODE, code).putString(KEY_NAME, name).putString(KEY_FILE, file.absolutePath).apply()
    }

    /**
     * Reads the whole response body into memory, and any status other than 200 throws with the
     * code in the message.
     */
    private fun fetch(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // That is 15 seconds to connect and 120 seconds of waiting between reads.
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            conn.setRequestProperty("Cache-Control", "no-cache")
            if (conn.responseCode != 200) error("sunucu ${conn.responseCode} döndü")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // Disconnects whether the body was read or an error was thrown.
            conn.disconnect()
        }
    }

    /**
     * Must run on the UI thread; the background paths reach it through runOnUiThread.
     */
    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    companion object {
        // One hour in milliseconds: 60 × 60,000 = 3,600,000.
        private const val HOUR = 60L * 60_000
        private const val KEY_CODE = "pendingCode"
        private const val KEY_NAME = "pendingName"
        private const val KEY_FILE = "pendingFile"
        // Set just before a session commit and read by onPackageReplaced to decide on the
        // "updated" notification; failed clears it.
        private const val KEY_NOTIFY = "notifyAfterUpdate"
        // Together with KEY_FAILURES, records which code last failed and how many times in a row;
        // both are passed to UpdatePolicy.isNewer.
        private const val KEY_FAILED_CODE = "failedCode"
        private const val KEY_FAILURES = "failures"
        private const val CHANNEL = "updates"
        // Both notifications share this id, so a newer one replaces the older.
        private const val NOTIFICATION_ID = 82

        private fun prefs(c: Context) = c.getSharedPreferences("tabla-update", Context.MODE_PRIVATE)

        /** Yüklü sürümün gerçek kodu. */
        fun installedCode(c: Context): Long {
            // Queried fresh on every call, so after an update it already reports the new build.
            val info = c.packageManager.getPackageInfo(c.packageName, 0)
            // longVersionCode exists from API 28; older devices widen the int versionCode instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        }

        fun isReady(c: Context): Boolean {
            val file = pendingFile(c) ?: return false
            val code = prefs(c).getLong(KEY_CODE, 0)
            // A stored code at or below the installed one marks the file as stale. Example: stored
            // 42 with 42 installed gives false.
            return file.isFile && code > installedCode(c)
        }

        /** Android 12+ ve bilinmeyen kaynaktan kurma izni varsa sormadan kurulabilir. */
        fun canInstallSilently(c: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && c.packageManager.canRequestPackageInstalls()

        /** İndirilen dosya, gerçekten varsa. */
        private fun pendingFile(c: Context): File? =
            prefs(c).getString(KEY_FILE, null)?.let(::File)?.takeIf(File::isFile)

        /**
         * İndirilen APK'yı PackageInstaller oturumuyla kurar; sonuç UpdateStatusReceiver'a döner.
         */
        fun install(c: Context, file: File = pendingFile(c) ?: error("inmiş sürüm yok")) {
            val installer = c.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(c.packageName)
                setSize(file.length())
                // Mümkünse kullanıcı onayı istemeden kur.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The system decides whether to honour this; otherwise the result comes back
                    // as STATUS_PENDING_USER_ACTION.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            // The session id also becomes the PendingIntent request code below, so each session
            // gets its own broadcast.
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite("tabla.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to the session before the stream closes and the
                    // commit follows.
                    session.fsync(out)
                }
                // Kurulum bitince bildirim gösterilsin.
                prefs(c).edit().putBoolean(KEY_NOTIFY, true).commit()
                // The notify flag above is written with commit(), so it is on disk before the
                // session is committed. FLAG_MUTABLE lets the installer add its status extras to
                // the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (PendingIntent.FLAG_MUTABLE.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S } ?: 0)
                val status = PendingIntent.getBroadcast(
                    c, id, Intent(c, UpdateStatusReceiver::class.java).setPackage(c.packageName), flags,
                ).intentSender
                // Returns at once; the result reaches UpdateStatusReceiver through this
                // IntentSender.
                session.commit(status)
            }
        }

        /** Başarısız kurulumu kaydeder; aynı sürüm yine düşerse hata sayacı artar. */
        fun failed(c: Context, message: String?) {
            // Example: code 42 failing twice gives failedCode 42 and failures 2; a later failure
            // of 43 resets the count to 1.
            prefs(c).apply {
                val code = getLong(KEY_CODE, 0)
                val same = getLong(KEY_FAILED_CODE, 0) == code
                edit()
                    .putLong(KEY_FAILED_CODE, code)
                    .putInt(KEY_FAILURES, if (same) getInt(KEY_FAILURES, 0) + 1 else 1)
                    .putBoolean(KEY_NOTIFY, false)
                    .putString("lastError", message)
                    .apply()
            }
        }

        /**
         * Sistem kurulum için onay ekranı istiyor: uygulama görünürken ekranı hemen açar,
         * değilse bildirimle sunar.
         */
        fun needsConfirmation(c: Context, confirm: Intent) {
            // NEW_TASK is needed because c may be the receiver's context rather than an activity.
            if (MainActivity.visibleNow) {
                c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            // With the fixed request code and FLAG_UPDATE_CURRENT, a later confirmation updates
            // this PendingIntent instead of adding another.
            val open = PendingIntent.getActivity(
                c, 4, confirm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notify(c, "tabla güncellemesi hazır", "Kurmak için dokunun.", open)
        }

        /** Kurulum bitti: bekleyen dosyayı ve kayıtları temizler, gerekiyorsa bildirim gösterir. */
        fun onPackageReplaced(c: Context) {
            val p = prefs(c)
            // Read before the commit below, which removes it.
            val notify = p.getBoolean(KEY_NOTIFY, false)
            pendingFile(c)?.delete()
            p.edit()
                .remove(KEY_CODE).remove(KEY_NAME).remove(KEY_FILE).remove(KEY_NOTIFY)
                .remove(KEY_FAILED_CODE).remove(KEY_FAILURES) // başarılıysa eskiler temiz
                .commit()
            // An update installed without install() leaves the flag unset, so no notification is
            // shown.
            if (!notify) return

            val open = PendingIntent.getActivity(
                c, 5, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notify(c, "tabla güncellendi (0.1.2)", "Açmak için dokunun.", open)
        }

        private fun notify(c: Context, title: String, text: String, open: PendingIntent) {
            val nm = c.getSystemService(NotificationManager::class.java)
            // The channel is created on first use and reused after that.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "Uygulama güncellemesi", NotificationManager.IMPORTANCE_HIGH))
            }
            // Any exception from posting is dropped, so the caller carries on.
            runCatching {
                nm.notify(
                    NOTIFICATION_ID,
                    Notification.Builder(c, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(open)
                        .build(),
                )
            }
        }
    }
}
