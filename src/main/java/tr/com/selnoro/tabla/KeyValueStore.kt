package tr.com.selnoro.tabla

/** Küçük yerel değer deposu. */
interface KeyValueStore {
    /**
     * Values are strings; other types must be encoded by callers. A null value removes the key.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
