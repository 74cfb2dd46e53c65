/*
 * Runs both screens end to end against a MockWebServer on the backend port, serving files from
 * stubs/backend by request path. Each test first resets the manager singleton, so no lists or
 * listeners carry over from an earlier test. start() runs the splash screen until it launches its
 * next activity, then returns that intent for building the servers screen.
 */
package com.appfree.sevenvpn.mainApp

import android.content.Context
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import app.vpn.servers.ServerManager
import app.vpn.servers.SingletonHolder
import app.vpn.servers.waitUntil
import com.appfree.sevenvpn.R
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val backend = MockWebServer()

    @Before
    fun serveTheStandIn() {
        // Each test starts the app anew, so the singleton is dropped.
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(ServerManager, null)
        backend.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(File("stubs/backend" + request.path).readText())
        }
        backend.start(18301)
    }

    @After
    fun stop() = backend.shutdown()

    private fun start(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Loading runs on background threads, so waitUntil pumps the main looper until an activity
        // start is queued. peek leaves the start in the queue.
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertTrue(splash.isFinishing)
        // nextStartedActivity takes the queued intent that peek only looked at.
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun startsTheServersScreen() {
        assertEquals(ServersActivity::class.java.name, start().component!!.className)
    }

    @Test
    fun showsAnErrorWithoutBackendOrStoredLists() {
        // With the server down and no stored lists, the splash screen must show the error and
        // start nothing.
        backend.shutdown()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val status = splash.findViewById<TextView>(R.id.status)!!
        waitUntil { status.text == splash.getString(R.string.network_error) }
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun listsPingsAndSelectsServers() {
        val screen = Robolectric.buildActivity(ServersActivity::class.java, start()).setup().get()
        val list = screen.findViewById<ListView>(R.id.list)!!
        val rows = { (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } }
        // Each row starts with its category name. Only the first word is compared, because the
        // ping text after it changes.
        assertEquals(listOf("Asia", "America", "Europe"), rows().map { it.substringBefore(" ") })
        // Waits until the first category's ping has been written into its row.
        waitUntil { rows()[0].endsWith(" ms") }
        // Tapping row 1 selects a server from America, the second category.
        list.performItemClick(null, 1, 1)
        val label = screen.findViewById<TextView>(R.id.selection)!!.text.toString()
        assertTrue(label.startsWith("America・"))
        assertEquals(ServerManager.getInstance(screen).getConfigUri(true), label)
        // The chosen server is stored as JSON under the key selected.
        val stored = screen.getSharedPreferences("VpnApp-Shared", Context.MODE_PRIVATE).getString("selected", "")
        assertTrue(stored!!.contains("\"name\":\"America\""))
    }
}
