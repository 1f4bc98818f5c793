/*
 * Passes PackageInstaller result broadcasts and the package-replaced broadcast to Updater's
 * companion functions. Those functions need only a Context and shared preferences, so they work
 * with no activity open.
 */
package tr.com.selnoro.tabla

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Yeni sürüm kuruldu.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) return Updater.onPackageReplaced(context)
        // A missing status falls back to STATUS_FAILURE, so such an intent is recorded through
        // Updater.failed.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Sistem kurulum için kullanıcı onayı istiyor.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // A pending status that carries no confirmation intent is dropped.
                if (confirm != null) Updater.needsConfirmation(context, confirm)
            }
            // Success needs nothing here; cleanup waits for the ACTION_MY_PACKAGE_REPLACED branch
            // above.
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> Updater.failed(context, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }
}
