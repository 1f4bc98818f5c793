package tr.com.selnoro.tabla

import org.json.JSONObject

/**
 * Görülen iş kimliklerini saklar ve yeni gelen işler için bildirim kararı verir.
 */
class WorkTracker(private val store: KeyValueStore) {

    /**
     * Görülen iş kimliklerini günceller ve yeni işler için bir karar döndürür.
     * `quiet` ise yeni işler için bildirim üretilmez.
     */
    fun update(work: List<WorkItem>, quiet: Boolean): Decision {
        // Null means no saved key (first run or after reset). An empty saved list gives an empty
        // set, so every item counts as new.
        val seen: Set<String>? = store.get(KEY)
            ?.split(',')
            ?.filter { it.isNotEmpty() }
            ?.toSet()
        // The new list is saved before deciding, even when quiet, so ids that drop out are
        // forgotten and notify again if they return.
        store.put(KEY, work.joinToString(",") { it.id })
        return when {
            // Checked first, so an empty list yields Clear even on first run or when quiet.
            work.isEmpty() -> Decision.Clear
            // İlk tanıma: olduğu gibi kabullenilir; var olan iş için bildirim ateşlenmez.
            seen == null -> Decision.None
            // Sessiz: bildirim üretilmez.
            quiet -> Decision.None
            else -> {
                val fresh = work.filter { it.id !in seen }
                if (fresh.isEmpty()) Decision.None
                else Decision.Notify(title(fresh), fresh.joinToString("\n") { it.text })
            }
        }
    }

    /** Görülen iş listesini siler. */
    fun reset() { store.put(KEY, null) }

    sealed interface Decision {
        data object None : Decision
        data object Clear : Decision // iş listesi boş
        data class Notify(val title: String, val text: String) : Decision
    }

    companion object {
        /** Görülen iş kimliklerinin saklandığı anahtar. */
        private const val KEY = "workSeen"
        const val TAG = "courier-work"

        /** Yanıttaki `work` dizisini iş listesine dönüştürür. `work` yoksa null. */
        fun parse(body: JSONObject): List<WorkItem>? {
            val arr = body.optJSONArray("work") ?: return null
            return buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Items without an id cannot be tracked, so they are skipped.
                    val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                    add(WorkItem(id, o.optString("kind"), o.optString("text").ifBlank { "Paket" }))
                }
            }
        }

        /** Yeni işlerin bildirim başlığı. */
        fun title(fresh: List<WorkItem>): String {
            // Any kind other than PACKAGE counts as a transfer. Two packages plus one other give
            // the combined title.
            val packages = fresh.count { it.kind == "PACKAGE" }
            val transfers = fresh.size - packages
            return when {
                transfers == 0 -> if (packages == 1) "Yeni paket" else "$packages yeni paket"
                packages == 0 -> if (transfers == 1) "Devir isteği" else "$transfers devir isteği"
                else -> "Yeni paket ve devir isteği"
            }
        }
    }
}
