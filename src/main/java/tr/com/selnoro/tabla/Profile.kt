package tr.com.selnoro.tabla

/** Bu telefonda eşlenmiş bir ekran. */
data class Profile(
    val mode: Screen,
    val deviceKey: String,
    val name: String,
    val restaurantName: String?,
)
