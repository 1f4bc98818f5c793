/*
 * Stores string values in the app's private tabla SharedPreferences file.
 */
package tr.com.selnoro.tabla

import android.content.Context

/** SharedPreferences üzerinde KeyValueStore. */
class PrefsStore(context: Context) : KeyValueStore {
    private val prefs = context.getSharedPreferences("tabla", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        // A null value removes the key, so a later get returns null; apply writes asynchronously.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
