/*
 * Tests ServerManager under Robolectric using its shared preferences, MockWebServer, and two local
 * ports, one listening and one closed, so pings have known answers. Most tests first store a main
 * list and a pre list in preferences, then build a fresh manager and wait for prepare. They then
 * drive selection, rotation, connection strings, pings, ad pacing and update checks through public
 * methods. waitUntil pumps the main looper so that listener callbacks arrive. Configs are Base64
 * of plain text, in host:port#name form, as raw "host port" lines, or as full URIs.
 */
package app.vpn.servers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.appfree.sevenvpn.mainApp.ServersActivity
import com.appfree.sevenvpn.mainApp.SplashActivity
import com.appfree.sevenvpn.mainApp.api.Data.StrConfig
import com.appfree.sevenvpn.mainApp.api.Data.Update
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ServerManagerTest {
    /**
     * This activity is the Context for every manager. Its preferences file is the one the tests
     * seed with config, servers and pre and read back for selected and operator.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("VpnApp-Shared", Context.MODE_PRIVATE)
    /**
     * Port 0 asks the system for a free port. open stays listening, so TCP pings to it succeed.
     */
    private val open = ServerSocket(0)
    /**
     * Binds a free port and closes it at once, leaving a port that refuses connections, so pings
     * to it give -1.
     */
    private val closed = ServerSocket(0).run { close(); localPort }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Builds one category's JSON with each config Base64 encoded and quoted.
     */
    private fun category(name: String, vararg configs: String, visible: Boolean = true) =
        """{"visible":$visible,"name":"$name","img":"i","configs":[${configs.joinToString(",") { "\"${b64(it)}\"" }}]}"""

    /**
     * Alpha has three host:port configs and one raw. Beta mixes the listening port, the closed
     * port, a raw line and a vmess URI. Gamma has one host:port config and three raw ones, and
     * Hidden is invisible. o, s and retry are all 2, and defaults maps the operator OpX to Beta.
     */
    private fun mainList(default: String, type: Int = 1) = """{"default":"$default","type":$type,"o":2,"s":2,"retry":2,
        "defaults":{"OpX":"Beta"},"categories":[
        ${category("Alpha", "127.0.0.1:${open.localPort}#Alpha%20one", "127.0.0.1:${open.localPort}#a2", "127.0.0.1:${open.localPort}#a3", "127.0.0.1 1194\n#a4")},
        ${category("Beta", "127.0.0.1:${open.localPort}#b1", "127.0.0.1:$closed#b2", "127.0.0.1 1194\n#b3", "vmess://e30=#b4")},
        ${category("Gamma", "127.0.0.1:${open.localPort}#g1", "127.0.0.1 1194\n#g2", "127.0.0.1 1195\n#g3", "127.0.0.1 1196\n#g4")},
        ${category("Hidden", "127.0.0.1:1#h", visible = false)}]}"""

    /**
     * The pre list has one config, so every pre selection lands on "Fast・Pre one".
     */
    private val preList = """{"default":"Fast","type":1,"categories":[${category("Fast", "127.0.0.1:${open.localPort}#Pre%20one")}]}"""

    private class Start : SplashActivity.StartListener {
        var ready = 0
        var errors = 0
        override fun onReady() { ready++ }
        override fun onError() { errors++ }
    }

    /**
     * Stores the given version config first, then builds a new manager directly instead of through
     * getInstance, so each call starts from what preferences hold.
     */
    private fun manager(config: String = "") = prefs.edit().putString("config", config).commit().let { ServerManager(activity) }

    /**
     * Seeds both lists in preferences so prepare works from stored data, then waits for exactly
     * one onReady.
     */
    private fun prepared(default: String = "Alpha", type: Int = 1): ServerManager {
        prefs.edit().putString("servers", mainList(default, type)).putString("pre", preList).commit()
        val manager = manager()
        val start = Start()
        manager.prepare(start)
        waitUntil { start.ready == 1 }
        return manager
    }

    /**
     * Each call counts as one failed connection and advances the rotation checked in
     * rotatesAfterFailures. The call then waits for the new selection.
     */
    private fun rotate(manager: ServerManager, pre: Boolean = false) {
        var ready = false
        manager.selectRandomAsync(object : ServerManager.ReadyListener {
            override fun onReady() { ready = true }
        }, pre)
        waitUntil { ready }
    }

    @After
    fun closeSocket() = open.close()

    @Test
    fun loadsTheListsFromTheBackend() {
        // This list is thread-safe because the dispatcher records paths on MockWebServer's own
        // thread.
        val paths = CopyOnWriteArrayList<String>()
        var failServers = false
        // The build is matched by commonVersions 301, so the x and y files from blackConfig are
        // never requested.
        var config = """{"blackVersions":[300],"blackConfig":{"pre":"x","serverFile":"y"},
            "commonVersions":[301],"commonConfig":{"pre":"p.json","serverFile":"s.json"}}"""
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths.add(request.path!!)
                return when (request.path) {
                    "/config.json" -> MockResponse().setBody(config)
                    "/files/p.json" -> MockResponse().setBody(preList)
                    "/files/s.json" -> if (failServers) MockResponse().setResponseCode(500) else MockResponse().setBody(mainList("Alpha"))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(18301)
        try {
            val manager = manager()
            val start = Start()
            manager.loadServersFromNetwork(start)
            waitUntil { start.ready == 1 }
            // The config is fetched first, then the pre file, then the server file.
            assertEquals(listOf("/config.json", "/files/p.json", "/files/s.json"), paths)
            assertEquals(preList, prefs.getString("pre", null))
            assertEquals("Alpha", manager.getServers()!!.default)

            // From here on the server file fails with 500 while the pre file still succeeds.
            failServers = true
            // A marker value, so the test can show that a failed server file leaves the stored pre
            // list untouched even though the pre file loaded.
            prefs.edit().putString("pre", "old").commit()
            manager.loadServersFromNetwork(start)
            waitUntil { start.errors == 1 }
            // Waits past the first error to show that onError fires only once and onReady does not
            // fire again.
            Thread.sleep(200)
            assertEquals(1, start.errors)
            assertEquals(1, start.ready)
            assertEquals("old", prefs.getString("pre", null))
            assertEquals("Alpha", manager.getServers()!!.default)

            // A fresh install whose config lists no entry for this version.
            config = """{"commonVersions":[300],"commonConfig":{"pre":"p.json","serverFile":"s.json"}}"""
            manager().loadServersFromNetwork(start)
            waitUntil { start.errors == 2 }
            assertEquals("old", prefs.getString("pre", null))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun preparesTheListsAndPicksTheConfiguredType() {
        // Repeated so that any random choice during prepare still has to produce the same results
        // each time.
        repeat(4) {
            val manager = prepared("Gamma")
            val categories = manager.getParsedServers()!!.categories!!
            // Gamma, the default, comes first, and Hidden is left out because it is not visible.
            assertEquals(listOf("Gamma", "Beta", "Alpha"), categories.map { it.name })
            // The #name part is URL-decoded into configName, so Alpha%20one becomes "Alpha one".
            assertEquals("Alpha one", categories[2].configs!![0].configName)
            // Gamma's one host:port config is preferred over its three raw ones.
            assertEquals("g1", manager.getSelected()!!.configName)
            // The selection is also persisted under the key selected.
            assertTrue(prefs.getString("selected", "")!!.contains("g1"))
            // The pre label joins the category and config names with "・".
            assertEquals("Fast・Pre one", manager.getConfigUri(true, true))
        }
        // A raw selection gets its remote lines from the ping started with it.
        val raw = prepared("Gamma", 2)
        waitUntil { raw.getConfigUri().startsWith("remote 127.0.0.1 119") }
        // The selection is the very instance held in the parsed list, so ping updates reach it.
        assertTrue(raw.getParsedServers()!!.categories!![0].configs!!.any { it === raw.getSelected() })
    }

    @Test
    fun rotatesAfterFailures() {
        val manager = prepared()
        val first = manager.getSelected()!!
        rotate(manager)
        // s = 2: the first failure keeps a host:port config; retry = 2 keeps the category.
        assertEquals("Alpha", manager.getSelected()!!.name)
        assertNotEquals(first, manager.getSelected())
        assertEquals(1, manager.ctype())
        rotate(manager)
        // The second failure switches to a raw config and rotates the category.
        assertEquals("Gamma", manager.getSelected()!!.name)
        assertEquals(2, manager.ctype())
    }

    @Test
    fun rotatesThePreListWhenEveryCandidateIsBlacklisted() {
        val manager = prepared()
        rotate(manager, true)
        assertEquals("Fast・Pre one", manager.getConfigUri(true, true))
    }

    @Test
    fun buildsConnectionStrings() {
        assertEquals("", manager().getConfigUri())
        val manager = prepared()
        // Forces the selection of a config in category Cat and returns its connection string. ip
        // fills the config's ip field.
        fun uri(config: String, ip: String? = null, pre: Boolean = false): String {
            manager.selectServer(StrConfig(null, config, null, ip, null, "Cat", null), true, pre)
            return manager.getConfigUri(false, pre)
        }
        // A host:port config becomes an ss URI, with the label "category・name" URI-encoded after
        // #.
        assertEquals("ss://@10.0.0.1:443#" + android.net.Uri.encode("Cat・My srv"), uri("10.0.0.1:443#My%20srv"))
        assertEquals("Cat・My srv", manager.getConfigUri(true))
        // In the vmess case the #v suffix is dropped, while in the trojan case #t stays.
        assertEquals("vmess://e30=", uri("vmess://e30=#v"))
        assertEquals("trojan://pw@h:1#t", uri("trojan://pw@h:1#t"))
        // Text that starts with a BEGIN marker is returned unchanged.
        assertEquals("-----BEGIN x-----\nremote h 1", uri("-----BEGIN x-----\nremote h 1"))
        // A raw config yields its ip field, which holds the "remote" lines that a ping would fill
        // in.
        assertEquals("remote h 1\n", uri("h 1\n#r", "remote h 1\n"))
        // A pre host:port config while the main selection is raw.
        assertEquals("ss://@h:2#" + android.net.Uri.encode("Cat・p"), uri("h:2#p", pre = true))
    }

    @Test
    fun fetchesThePublicIp() {
        val server = MockWebServer()
        // The first answer yields its query field, and the second, a 500, yields "----".
        server.enqueue(MockResponse().setBody("""{"status":"success","query":"203.0.113.7"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        // HttpURLConnection honours these properties, so plain HTTP lookups go through the mock
        // server as a proxy and need no real network.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        try {
            val ips = CopyOnWriteArrayList<String>()
            val listener = object : ServerManager.IpListener {
                override fun onIp(ip: String) { ips.add(ip) }
            }
            val manager = manager()
            manager.fetchIp(listener)
            waitUntil { ips.size == 1 }
            manager.fetchIp(listener)
            waitUntil { ips.size == 2 }
            assertEquals(listOf("203.0.113.7", "----"), ips)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            server.shutdown()
        }
    }

    @Test
    fun checksForAnUpdate() {
        // answer is read straight after checkUpdate, so the listener must be called before
        // checkUpdate returns.
        fun check(switch: Boolean, last: Int): Any {
            var answer: Any = ""
            manager("""{"commonVersions":[301],"commonConfig":{"update":{"switch":$switch,"lastVersion":$last}}}""")
                .checkUpdate(object : ServerManager.UpdateListener {
                    override fun onUpdateAvailable(update: Update) { answer = update }
                    override fun onUpToDate() { answer = "up to date" }
                })
            return answer
        }
        // In these tests the running version is 301, so 302 is newer and 301 is equal. switch
        // false turns the offer off.
        assertEquals(Update(true, 302), check(true, 302))
        assertEquals("up to date", check(true, 301))
        assertEquals("up to date", check(false, 302))
    }

    @Test
    fun pacesTheAds() {
        val manager = manager()
        // Counts opens 1 to 40 and records the opens on which an ad is due. The expected 3, 20 and
        // 40 is the pacing the manager must keep.
        val shown = (1..40).filter { manager.incrementOpenCount(); manager.shouldShowAd() }
        assertEquals(listOf(3, 20, 40), shown)
    }

    @Test
    fun ignoresAnUnforcedSelectionWhileConnected() {
        val manager = manager()
        val config = StrConfig(null, "h:1#a", null, null, null, "Cat", null)
        manager.setConnected(true)
        // While connected an unforced selection is dropped. A forced one replaces the selection
        // and leaves the connected flag set.
        manager.selectServer(config, false)
        assertEquals(null, manager.getSelected())
        manager.selectServer(config, true)
        assertEquals(config, manager.getSelected())
        assertTrue(manager.isConnected())
    }

    @Test
    fun pingsACategory() {
        val manager = prepared()
        val progress = CopyOnWriteArrayList<Int>()
        manager.setServersListener(object : ServersActivity.ProgressListener {
            override fun onProgress(position: Int) { progress.add(position) }
        })
        // Pings Beta and reports progress with the index given here.
        manager.pingCategoryByName("Beta", 1)
        waitUntil { progress.isNotEmpty() }
        val pings = manager.getParsedServers()!!.categories!![1].configs!!.map { it.ping!! }
        assertEquals(listOf(1), progress)
        // The listening port and the raw line answer, and the closed port gives -1. The vmess
        // config must report a ping between 100 and 299.
        assertTrue(pings[0] >= 0)
        assertEquals(-1, pings[1])
        assertTrue(pings[2] >= 0)
        assertTrue(pings[3] in 100..299)
    }

    @Test
    fun followsTheSimOperator() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimOperatorName("OpX")
        assertEquals("Alpha", prepared().getSelected()!!.name)
        assertFalse(prefs.contains("operator"))

        // On mobile data the operator OpX maps through defaults to Beta, and OpX is stored under
        // operator.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals("Beta", prepared().getSelected()!!.name)
        assertEquals("OpX", prefs.getString("operator", null))
    }

    @Test
    fun isNotTheAppPackage() {
        assertFalse(manager().isAppPackage())
    }
}
