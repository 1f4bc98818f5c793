/*
 * Keeps each paired screen's profile as JSON text under profile.<SCREEN NAME> and the active
 * screen's name under activeScreen, rebuilding Profile objects on every read.
 */
package tr.com.selnoro.tabla

import org.json.JSONArray
import org.json.JSONObject

/** Eşlenmiş ekranları ve etkin olanı saklar. */
class ProfileStore(private val kv: KeyValueStore) {

    /**
     * A missing name reads as empty; a missing or null restaurantName reads as Kotlin null.
     */
    fun get(mode: Screen): Profile? = kv.get(key(mode))?.let(::JSONObject)?.let {
        Profile(mode, it.getString("deviceKey"), it.optString("name"),
            if (it.isNull("restaurantName")) null else it.getString("restaurantName"))
    }

    /**
     * org.json drops a key that is put with a null value, so a null restaurantName is stored by
     * leaving it out.
     */
    fun upsert(p: Profile) = kv.put(key(p.mode), JSONObject()
        .put("deviceKey", p.deviceKey)
        .put("name", p.name)
        .put("restaurantName", p.restaurantName)
        .toString())

    /** Ekranın anahtarını değiştirir; ekran yoksa oluşturur. */
    fun setKey(mode: Screen, deviceKey: String) =
        upsert(get(mode)?.copy(deviceKey = deviceKey) ?: Profile(mode, deviceKey, "", null))

    fun remove(mode: Screen) = kv.put(key(mode), null)

    fun setActive(mode: Screen) = kv.put(ACTIVE, mode.name)

    /** Açılışta gösterilecek ekran; silinmişse null. */
    fun active(): Profile? = kv.get(ACTIVE)?.let(Screen::of)?.let(::get)

    /**
     * Lists modes in lower case, e.g. kurye, and gives JSON null when no profile is active.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("active", active()?.let { name(it.mode) } ?: JSONObject.NULL)
        .put("profiles", JSONArray(Screen.entries.mapNotNull(::get).map {
            JSONObject()
                .put("mode", name(it.mode))
                .put("name", it.name)
                .put("restaurantName", it.restaurantName ?: JSONObject.NULL)
        }))

    private fun key(mode: Screen) = "profile." + mode.name
    private fun name(mode: Screen) = mode.name.lowercase()

    private companion object {
        const val ACTIVE = "activeScreen"
    }
}
