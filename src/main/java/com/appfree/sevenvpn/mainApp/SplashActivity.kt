/*
 * Starts the app by loading the server lists from the backend and falling back to lists stored by
 * an earlier run. It then has the manager prepare them and opens the servers screen. Two listeners
 * are chained: the load listener calls prepare, and the prepared listener starts ServersActivity
 * and finishes this screen so Back does not return to it.
 */
package com.appfree.sevenvpn.mainApp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.vpn.servers.ServerManager
import com.appfree.sevenvpn.R

/** The launcher: loads and prepares the server lists, then opens the servers screen. */
class SplashActivity : Activity() {
    interface StartListener {
        fun onReady()
        fun onError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val manager = ServerManager.getInstance(this)
        val prepared = object : StartListener {
            override fun onReady() {
                startActivity(Intent(this@SplashActivity, ServersActivity::class.java))
                finish()
            }

            // A failed prepare leaves the splash screen as it is.
            override fun onError() {}
        }
        manager.loadServersFromNetwork(object : StartListener {
            override fun onReady() {
                manager.prepare(prepared)
            }

            override fun onError() {
                // Lists stored by an earlier run still serve.
                if (manager.getServers() != null && manager.getPreServers() != null) {
                    manager.prepare(prepared)
                } else {
                    // The load listener can be called from a background thread, so the view is
                    // changed through runOnUiThread.
                    runOnUiThread { findViewById<TextView>(R.id.status)!!.setText(R.string.network_error) }
                }
            }
        })
    }
}
