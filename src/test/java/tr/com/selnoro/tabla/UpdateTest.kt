/*
 * Exercises the app's self-update path under Robolectric against release files that release()
 * writes into Host.dir: a 4096-byte APK plus a latest.json naming it with its version and SHA-256.
 * Each test starts a Host, lets its startup check run, then posts app.update.check and reads the
 * outcome from dialogs, toasts, notifications and the app's updates folder. Installer results are
 * injected by calling UpdateStatusReceiver directly with PackageInstaller status extras.
 */
package tr.com.selnoro.tabla

import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Kendini güncelleme: denetim, indirme, kurulum ve kurulum sonuçları. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Byte i is i mod 256 (256 wraps to 0), so the content is known and the bytes written to the
     * install session can be compared exactly.
     */
    private val apk = ByteArray(4096) { it.toByte() }

    /** Yedek sunucuya sürüm koyar; sha256 verilmezse dosyanınki. */
    private fun release(code: Int, sha256: String? = null) {
        val dir = File(Host.dir, "releases/android").apply { mkdirs() }
        dir.resolve("tabla-$code.apk").writeBytes(apk)
        // Lowercase hex of the 32-byte digest gives 64 characters, since "%02x" prints each byte,
        // negative ones included, as two digits.
        val sum = sha256 ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // The versionName comes from the code: 103 gives "0.1.3", which is the name in the dialog
        // title the tests expect.
        dir.resolve("latest.json").writeText("""{"versionCode":$code,"versionName":"0.1.${code - 100}","apk":"tabla-$code.apk","sha256":"$sum"}""")
    }

    /** Sürüm sunucuda kalırsa sonraki testlerin açılıştaki denetimi de indirir. */
    @After
    fun noRelease() {
        File(Host.dir, "releases").deleteRecursively()
    }

    /**
     * Reports a failed install with no session intent, as the installer's status broadcast would.
     */
    private fun fail(host: Host) = UpdateStatusReceiver().onReceive(host.app, Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))

    @Test
    fun checkDownloadInstallAndNotice() {
        release(103)
        // The wait at 52 keys on status becoming non-null, so a value left from an earlier test
        // would end it early.
        HeldSession.status = null
        val host = Host()
        host.settle(10) { Updater.isReady(host.app) } // açılıştaki otomatik denetim indirir
        host.post("""{"method":"app.update.check"}""")
        host.settle(10) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Yeni sürüm: 0.1.3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        host.act("tap")
        host.settle(10) { HeldSession.status != null }
        // The APK must reach the held session unchanged, byte for byte.
        assertArrayEquals(apk, HeldSession.written.toByteArray())
        host.install(ok = true)
        host.settle(0)
        // The title names 0.1.2, which is not the 0.1.3 of the release but the same name as in the
        // up-to-date toast.
        assertEquals("tabla güncellendi (0.1.2)", host.nm.activeNotifications.single().notification.extras.getString("android.title"))
        assertFalse(Updater.isReady(host.app))
        // A successful install leaves no downloaded file behind.
        assertEquals(0, File(host.app.filesDir, "updates").list()!!.size)
    }

    @Test
    fun badChecksumAndUpToDate() {
        // "00" can never equal a 64-character digest, so the download is rejected as corrupt.
        release(103, sha256 = "00")
        val host = Host()
        // Lets the startup check finish so its toast does not mix with the manual check's.
        host.settle()
        host.post("""{"method":"app.update.check"}""")
        host.settle(10) { ShadowToast.shownToastCount() > 0 }
        assertEquals("Güncelleme denetlenemedi: dosya bozuk indi", ShadowToast.getTextOfLatestToast())
        assertFalse(Updater.isReady(host.app))
        // Code 102 equals the installed code, which UpdatePolicy treats as not newer.
        release(102)
        host.post("""{"method":"app.update.check"}""")
        // The first toast already counted, so this waits for a second one.
        host.settle(10) { ShadowToast.shownToastCount() > 1 }
        assertEquals("tabla güncel (0.1.2).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun threeFailuresStopTheAutomaticCheckOnly() {
        release(103)
        val first = Host()
        first.settle(10) { Updater.isReady(first.app) }
        assertTrue(Updater.isReady(first.app)) // açılışta denetler ve indirir
        repeat(3) { fail(first) }
        // Removing the first download means the readiness seen at 86 and 89 reflects only the new
        // Host.
        File(first.app.filesDir, "updates").deleteRecursively()
        val host = Host()
        host.settle()
        assertFalse(Updater.isReady(host.app))
        host.post("""{"method":"app.update.check"}""")
        host.settle(10) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Yeni sürüm: 0.1.3" }
        assertTrue(Updater.isReady(host.app))
    }

    @Test
    fun confirmationWhileVisible() {
        val host = Host()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateStatusReceiver().onReceive(host.app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun policy() {
        // Equal codes are never newer; with the third argument equal to the offered code, a count
        // of 2 still allows it but 3 blocks it, while a higher code (104) is allowed again. This
        // is the rule that threeFailuresStopTheAutomaticCheckOnly relies on.
        assertFalse(UpdatePolicy.isNewer(102, 102, 0, 0))
        assertTrue(UpdatePolicy.isNewer(103, 102, 103, 2))
        assertFalse(UpdatePolicy.isNewer(103, 102, 103, 3))
        assertTrue(UpdatePolicy.isNewer(104, 102, 103, 3))
    }
}
