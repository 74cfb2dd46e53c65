package com.appfree.sevenvpn.mainApp

import android.widget.ListView
import android.widget.TextView
import app.vpn.servers.waitUntil
import com.appfree.sevenvpn.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start, run by name (mvn -B test -Dtest=StartApp) with the backend
 * stand-in up: starts the launcher, then the servers screen it opens, and prints that screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val started = shadowOf(splash)
        waitUntil { started.peekNextStartedActivity() != null || splash.findViewById<TextView>(R.id.status)!!.text != splash.getString(R.string.loading) }
        val intent = started.nextStartedActivity ?: error(splash.findViewById<TextView>(R.id.status)!!.text)
        val screen = Robolectric.buildActivity(ServersActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 4_000
        waitUntil { System.currentTimeMillis() > end }
        val list = screen.findViewById<ListView>(R.id.list)!!
        for (i in 0 until list.adapter.count) println(list.adapter.getItem(i))
        println("Selected: " + screen.findViewById<TextView>(R.id.selection)!!.text)
    }
}
