/*
 * Immutable id, kind and text strings, compared by value as a data class.
 */
package tr.com.selnoro.tabla

data class WorkItem(
    val id: String,
    val kind: String,
    val text: String,
)
