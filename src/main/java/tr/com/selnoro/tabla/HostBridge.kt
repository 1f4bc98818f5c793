/*
 * Routes JSON requests from the client to phone-side operations and wraps each outcome in a
 * response that echoes the request id. handle parses the string, picks a branch by method name,
 * reads optional fields from params (a missing params acts as empty) and calls ProfileStore and
 * HostActions. The config branches work on the screen found by mapping actions.currentPath()
 * through Screen.ofPath. Each branch's result is wrapped by ok, while validation failures return
 * error directly from inside the when, and exceptions from store or actions become "internal"
 * errors instead of propagating.
 */
package tr.com.selnoro.tabla

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * İstemciden gelen JSON isteklerini (id, method, params) telefon tarafındaki
 * işlemlere bağlar; yanıt `result` ya da `error` taşır.
 */
class HostBridge(
    private val store: ProfileStore,
    private val actions: HostActions,
    private val serverUrl: String,
    private val shellVersion: String,
) {
    /**
     * CAPS is reported only by info(); the host.info method does not include it.
     */
    companion object {
        // İstemciye bildirilen yetenekler.
        val CAPS = listOf("location", "alert", "screen")
    }

    /**
     * Unlike host.info, info returns a plain JSON string with caps and without machineName or an
     * id envelope.
     */
    fun info(): String = JSONObject()
        .put("shellVersion", shellVersion)
        .put("os", "android")
        .put("caps", JSONArray(CAPS))
        .toString()

    fun handle(json: String): JSONObject {
        // Unparseable input yields no id, so the error carries a JSON null id.
        val req = try { JSONObject(json) } catch (e: Exception) { return error(null, "bad_request", "Geçersiz istek") }
        // optString gives "" for a missing id, so a missing or blank id such as " " becomes null
        // and is sent back as JSON null.
        val id = req.optString("id").ifBlank { null }
        val params = req.optJSONObject("params") ?: JSONObject()

        return try {
            val result: JSONObject = when (val method = req.optString("method")) {
                "host.info" -> JSONObject()
                    .put("shellVersion", shellVersion)
                    .put("machineName", Build.MODEL ?: "")
                    .put("os", "android")

                "config.get" -> {
                    // If the current path maps to no screen, apiBaseUrl is serverUrl alone and
                    // terminalKey is null; otherwise the screen's path is appended and terminalKey
                    // is that screen's stored deviceKey, or null when no profile exists.
                    val mode = Screen.ofPath(actions.currentPath())
                    JSONObject()
                        .put("apiBaseUrl", serverUrl + (mode?.path ?: ""))
                        .put("terminalKey", if (mode != null) (store.get(mode)?.deviceKey ?: JSONObject.NULL) else JSONObject.NULL)
                }

                "config.set" -> {
                    val mode = Screen.ofPath(actions.currentPath())
                    // Nothing changes unless a screen is current and terminalKey is present, yet
                    // ok:true is still returned. A null or blank key removes the profile and, for
                    // KURYE, also stops location tracking.
                    if (mode != null && params.has("terminalKey")) {
                        val k = if (params.isNull("terminalKey")) null else params.getString("terminalKey")
                        if (k.isNullOrBlank()) {
                            store.remove(mode)
                            if (mode == Screen.KURYE) actions.stopLocation()
                        } else {
                            store.setKey(mode, k); store.setActive(mode)
                        }
                    }
                    JSONObject().put("ok", true)
                }

                "app.profiles" -> store.toJson()

                // Ayarlar: ekran açık kalsın durumu.
                "screen.get" -> JSONObject()
                    .put("keepOn", actions.keepScreenOn())

                "screen.set" -> {
                    // getBoolean throws on a non-boolean value, which ends as an "internal" error;
                    // the reply reads keepOn back after setting it.
                    if (params.has("keepOn")) actions.setKeepScreenOn(params.getBoolean("keepOn"))
                    JSONObject().put("keepOn", actions.keepScreenOn())
                }

                // "Şimdi kontrol et": kullanıcının başlattığı güncelleme kontrolü.
                "app.update.check" -> {
                    actions.checkUpdate(userInitiated = true)
                    JSONObject().put("ok", true)
                }

                // Yalnız arka plan konum izni istenebilir.
                "permissions.request" -> {
                    // Only "backgroundLocation" is accepted; the return leaves handle without
                    // going through ok.
                    when (params.optString("kind")) {
                        "backgroundLocation" -> actions.requestBackgroundLocation()
                        else -> return error(id, "bad_request", "Bilinmeyen izin")
                    }
                    JSONObject().put("ok", true)
                }

                // Sistem uygulama ayarlarını aç.
                "app.openSettings" -> {
                    actions.openAppSettings()
                    JSONObject().put("ok", true)
                }

                // Listeye ekran ekle, etkin yap ve aç.
                "app.addProfile" -> {
                    // mode and deviceKey are required; an explicit null or blank restaurantName is
                    // stored as null. The profile is saved and made active before its path is
                    // opened.
                    val mode = Screen.of(params.optString("mode")) ?: return error(id, "bad_request", "Bilinmeyen ekran")
                    val key = params.optString("deviceKey").ifBlank { return error(id, "bad_request", "Anahtar yok") }
                    val restaurantName = if (params.isNull("restaurantName")) null else params.optString("restaurantName").ifBlank { null }
                    store.upsert(Profile(mode, key, params.optString("name"), restaurantName))
                    store.setActive(mode)
                    actions.open(mode.path)
                    JSONObject().put("ok", true)
                }

                // Konum takibi yalnız bu telefonda kurye ekranı varsa başlar.
                "location.start" -> {
                    // Requires a stored KURYE profile; with no params the defaults are 30 seconds,
                    // 50 meters and unlocked, and startLocation's own result becomes the response.
                    if (store.get(Screen.KURYE) == null) return error(id, "not_paired", "Bu telefonda kurye ekranı yok")
                    actions.startLocation(
                        params.optInt("intervalSec", 30),
                        params.optInt("minMeters", 50),
                        params.optBoolean("locked", false),
                    )
                }

                "location.stop" -> {
                    actions.stopLocation()
                    JSONObject().put("ok", true)
                }

                "location.status" -> actions.locationStatus()

                "alert.notify" -> {
                    // title is required; tag defaults to "alert", and tag, title and text are cut
                    // to 64, 80 and 300 characters.
                    val title = params.optString("title").ifBlank { return error(id, "bad_request", "Başlık yok") }
                    actions.notifyAlert(
                        params.optString("tag").ifBlank { "alert" }.take(64),
                        title.take(80),
                        params.optString("text").take(300),
                    )
                    JSONObject().put("ok", true)
                }

                "alert.clear" -> {
                    // tag yok ya da boşsa null gönderilir
                    val tag = if (params.isNull("tag")) null else params.optString("tag").ifBlank { null }
                    actions.clearAlert(tag)
                    JSONObject().put("ok", true)
                }

                else -> return error(id, "unknown_method", method)
            }
            ok(id, result)
        } catch (e: Exception) {
            // An exception without a message gets a generic text.
            error(id, "internal", e.message ?: "Beklenmeyen hata")
        }
    }

    private fun ok(id: String?, result: JSONObject) =
        JSONObject().put("id", id ?: JSONObject.NULL).put("result", result)

    /**
     * The error object always holds both code and message under "error", never alongside "result".
     */
    private fun error(id: String?, code: String, message: String) =
        JSONObject().put("id", id ?: JSONObject.NULL)
            .put("error", JSONObject().put("code", code).put("message", message))
}
