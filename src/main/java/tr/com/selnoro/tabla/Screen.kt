/*
 * Pairs each screen with its server path. of matches names in any case, and ofPath accepts /kurye
 * or /kurye/x but not /kuryeler or null.
 */
package tr.com.selnoro.tabla

/** Uygulamanın açabildiği ekranlar ve sunucudaki yolları. */
enum class Screen(val path: String) {
    KURYE("/kurye");

    companion object {
        /** Ekran adından (büyük/küçük harf fark etmez). */
        fun of(name: String): Screen? = entries.find { it.name.equals(name, ignoreCase = true) }

        /** Yolun kendisi ya da altındaki bir sayfadan. */
        fun ofPath(path: String?): Screen? =
            entries.find { path == it.path || path?.startsWith(it.path + "/") == true }
    }
}
