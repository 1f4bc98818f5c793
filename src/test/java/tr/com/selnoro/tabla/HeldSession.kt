/*
 * Replaces Robolectric's install session so that committing does not finish at once. Written bytes
 * go to one shared buffer, and commit only stores the status receiver for Host.install to answer
 * later.
 */
package tr.com.selnoro.tabla

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Kurulum oturumu, sistemdeki gibi: yazılan baytları tutar ve commit'te hemen bitmez;
 * sonucu Host.install yollar (Robolectric'inki commit'te durumsuz bir "başarı" yollar).
 */
@Implements(PackageInstaller.Session::class)
class HeldSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Each write opens the buffer emptied, so written holds only the latest package.
     */
    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written.apply { reset() }

    @Implementation
    override fun fsync(out: OutputStream) = Unit

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        status = statusReceiver
    }

    companion object {
        val written = ByteArrayOutputStream()
        var status: IntentSender? = null
    }
}
