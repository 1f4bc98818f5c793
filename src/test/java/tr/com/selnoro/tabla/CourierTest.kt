/*
 * Tests the courier flow through the page interface against the local test server: pairing,
 * starting location, granting permission, delivering positions, and turning server work lists into
 * a notice. The other two tests check WorkTracker's decisions, titles and parsing directly.
 */
package tr.com.selnoro.tabla

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.selnoro.tabla.WorkTracker.Decision

/** Kurye konum takibi ve iş bildirimleri. */
@RunWith(RobolectricTestRunner::class)
class CourierTest {
    private val host = Host()

    /**
     * Replaces the work file for key K1 in the test server's folder; items are raw JSON text.
     */
    private fun work(vararg items: String) =
        File(Host.dir, "work").apply { mkdirs() }.resolve("K1.json").writeText("""{"work":[${items.joinToString(",")}]}""")

    private fun notice() = host.nm.activeNotifications.find { it.tag == WorkTracker.TAG }?.notification

    @Test
    fun fixesReachTheServerAndWorkBecomesANotice() {
        // An old log is removed, so the wait below ends only on this test's post.
        val log = File(Host.dir, "fixes.log").apply { delete() }
        work("""{"id":"p1","kind":"PACKAGE","text":"Masa 1"}""")
        host.post("""{"method":"app.addProfile","params":{"mode":"kurye","deviceKey":"K1","name":"Ali"}}""")
        host.post("""{"method":"location.start","params":{"intervalSec":10,"minMeters":0}}""")
        host.grant()
        // One settle pass starts the service that the permission grant asked for.
        host.settle(0)
        host.fix(41.01, 28.97)
        host.settle(10) { log.exists() }
        assertTrue(log.readText().startsWith("K1 {\"lat\":41.01,\"lng\":28.97"))
        host.settle()
        // The first work list is only recorded, so no notice appears.
        assertNull(notice())

        work("""{"id":"p1","kind":"PACKAGE","text":"Masa 1"}""", """{"id":"t1","kind":"TRANSFER","text":"Veli devrediyor"}""")
        // Backgrounding the activity makes visibleNow false, so the new transfer is announced.
        host.ctl.pause().stop()
        host.fix(41.02, 28.98)
        host.settle(10) { notice() != null }
        assertEquals("Devir isteği", notice()!!.extras.getString("android.title"))

        work()
        host.fix(41.03, 28.99)
        host.settle(10) { notice() == null }
        assertNull(notice())
        val status = host.post("""{"method":"location.status"}""").getJSONObject("result")
        // locked is false because location.start was sent without it.
        assertEquals("true 10 0 false", listOf("running", "intervalSec", "minMeters", "locked").joinToString(" ") { status.get(it).toString() })
        host.post("""{"method":"location.stop"}""")
        host.settle(0)
        assertEquals(false, host.post("""{"method":"location.status"}""").getJSONObject("result").getBoolean("running"))
    }

    @Test
    fun workTrackerRules() {
        val t = WorkTracker(PrefsStore(host.app))
        val a = WorkItem("a", "PACKAGE", "A")
        val b = WorkItem("b", "PACKAGE", "B")
        val x = WorkItem("x", "TRANSFER", "X")
        // The expected sequence: the first list is a baseline, a new item while quiet gives None,
        // a new transfer gives Notify, an empty list gives Clear, and after that clear a and b
        // count as new again.
        assertEquals(Decision.None, t.update(listOf(a), quiet = false)) // ilk tanıma
        assertEquals(Decision.None, t.update(listOf(a, b), quiet = true))
        assertEquals(Decision.Notify("Devir isteği", "X"), t.update(listOf(a, b, x), quiet = false))
        assertEquals(Decision.Clear, t.update(emptyList(), quiet = true))
        assertEquals(Decision.Notify("2 yeni paket", "A\nB"), t.update(listOf(a, b), quiet = false))
        t.reset()
        // After reset the next list is a baseline again, even when it holds a transfer.
        assertEquals(Decision.None, t.update(listOf(x), quiet = false))
        t.reset()
        assertEquals(Decision.Clear, t.update(emptyList(), quiet = false))
    }

    @Test
    fun titlesAndParsing() {
        fun title(vararg kinds: String) = WorkTracker.title(kinds.mapIndexed { i, k -> WorkItem("$i", k, "") })
        assertEquals("Yeni paket", title("PACKAGE"))
        assertEquals("2 yeni paket", title("PACKAGE", "PACKAGE"))
        assertEquals("2 devir isteği", title("TRANSFER", "OTHER"))
        assertEquals("Yeni paket ve devir isteği", title("PACKAGE", "PACKAGE", "TRANSFER"))
        // Items without an id, with a blank id, or that are not objects are expected to be
        // dropped, and a missing text becomes Paket.
        val parsed = WorkTracker.parse(JSONObject("""{"work":[{"id":"1","kind":"PACKAGE"},{"text":"kimliksiz"},{"id":" "},3]}"""))
        assertEquals(listOf(WorkItem("1", "PACKAGE", "Paket")), parsed)
        assertNull(WorkTracker.parse(JSONObject("{}")))
    }
}
