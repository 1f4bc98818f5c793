package tr.com.selnoro.tabla

/** Küçük yerel değer deposu. */
interface KeyValueStore {
    /**
     * Values are strings; other types must be encoded by callers.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
