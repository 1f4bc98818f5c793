/*
 * Sends page requests through TablaHost and checks replies and side effects: host info, profiles
 * choosing the loaded page, key pairing, keep-screen-on across recreation, permission and settings
 * requests, tagged alerts and error codes.
 */
package tr.com.selnoro.tabla

import android.Manifest
import android.provider.Settings
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sayfanın TablaHost üzerinden istedikleri. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val host = Host()
    /**
     * Mode is given in upper case here, while app.profiles reports it in lower case.
     */
    private val addKurye = """{"id":"a","method":"app.addProfile","params":{"mode":"KURYE","deviceKey":"K1","name":"Ali","restaurantName":"Lokanta"}}"""

    private fun result(json: String) = host.post(json).getJSONObject("result")

    @Test
    fun hostInfo() {
        val page = host.web.getJavascriptInterface("TablaHost") as MainActivity.Page
        // info is called directly here, bypassing post, and must list location first.
        assertEquals("location", JSONObject(page.info()).getJSONArray("caps").getString(0))
        val reply = host.post("""{"id":"1","method":"host.info"}""")
        // The reply is expected to echo the request's id.
        assertEquals("1", reply.getString("id"))
        assertEquals("0.1.2", reply.getJSONObject("result").getString("shellVersion"))
    }

    @Test
    fun profilesOpenTheActiveScreen() {
        // With no profile yet, the activity has loaded the server root.
        assertEquals(MainActivity.serverUrl, host.web.lastLoadedUrl)
        host.post(addKurye)
        // Adding a profile is expected to make it active and open its page at once.
        assertEquals(MainActivity.serverUrl + "/kurye", host.web.lastLoadedUrl)
        val profiles = result("""{"method":"app.profiles"}""")
        assertEquals("kurye", profiles.getString("active"))
        assertEquals("Lokanta", profiles.getJSONArray("profiles").getJSONObject(0).getString("restaurantName"))
        // recreate runs onCreate again, which reopens the active screen from storage.
        host.ctl.recreate()
        assertEquals(MainActivity.serverUrl + "/kurye", host.web.lastLoadedUrl)
    }

    @Test
    fun pairingFollowsThePagePath() {
        assertEquals(JSONObject.NULL, result("""{"method":"config.get"}""").get("terminalKey"))
        host.post(addKurye)
        // The courier page is loaded, so the new key is expected to go to the courier profile.
        host.post("""{"method":"config.set","params":{"terminalKey":"K2"}}""")
        val config = result("""{"method":"config.get"}""")
        assertEquals(MainActivity.serverUrl + "/kurye", config.getString("apiBaseUrl"))
        assertEquals("K2", config.getString("terminalKey"))
        // A null key is expected to remove the profile, so app.profiles lists none.
        host.post("""{"method":"config.set","params":{"terminalKey":null}}""")
        assertEquals(JSONObject.NULL, result("""{"method":"config.get"}""").get("terminalKey"))
        assertEquals("0", result("""{"method":"app.profiles"}""").getJSONArray("profiles").length().toString())
    }

    @Test
    fun keepScreenOnSurvivesRestart() {
        assertEquals(false, result("""{"method":"screen.get"}""").getBoolean("keepOn"))
        assertEquals(true, result("""{"method":"screen.set","params":{"keepOn":true}}""").getBoolean("keepOn"))
        // The restored flag comes from storage in the new onCreate.
        host.ctl.recreate()
        assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun permissionsAndSettings() {
        host.post("""{"method":"permissions.request","params":{"kind":"backgroundLocation"}}""")
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        host.post("""{"method":"app.openSettings"}""")
        val started = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:tr.com.selnoro.tabla", started.dataString)
    }

    @Test
    fun alertsByTag() {
        host.post("""{"method":"alert.notify","params":{"tag":"masa4","title":"Masa 4","text":"Hesap istendi"}}""")
        host.post("""{"method":"alert.notify","params":{"title":"Masa 5"}}""")
        // The untagged alert is expected to get the tag alert; sorting fixes the order.
        assertEquals(listOf("alert", "masa4"), host.nm.activeNotifications.map { it.tag }.sorted())
        host.post("""{"method":"alert.clear","params":{"tag":"masa4"}}""")
        assertEquals(listOf("alert"), host.nm.activeNotifications.map { it.tag })
        // Clear without a tag removes every alert.
        host.post("""{"method":"alert.clear"}""")
        assertEquals(0, host.nm.activeNotifications.size)
    }

    @Test
    fun errors() {
        fun code(json: String) = host.post(json).getJSONObject("error").getString("code")
        // Unparseable input still gets a reply, with a null id.
        assertEquals(JSONObject.NULL, host.post("not json").get("id"))
        assertEquals("bad_request", code("not json"))
        assertEquals("unknown_method", code("""{"id":"2","method":"nope"}"""))
        assertEquals("bad_request", code("""{"method":"alert.notify","params":{"text":"başlıksız"}}"""))
        assertEquals("bad_request", code("""{"method":"permissions.request","params":{"kind":"camera"}}"""))
        // location.start without a courier profile is refused.
        assertEquals("not_paired", code("""{"method":"location.start"}"""))
        // A keepOn that is not a boolean is expected to surface as internal, not bad_request.
        assertEquals("internal", code("""{"method":"screen.set","params":{"keepOn":"evet"}}"""))
    }
}
