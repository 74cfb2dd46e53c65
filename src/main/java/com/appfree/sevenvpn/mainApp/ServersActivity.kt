/*
 * Shows one row per parsed category with its best answered ping, pings every category, and selects
 * a server when a row is tapped. onCreate reads the manager's parsed categories once and builds
 * the row strings in the same order, so any position indexes both categories and rows. The
 * progress listener is registered before the pings start and cleared in onDestroy. Each report
 * rebuilds one row from the shared category objects, whose configs carry the ping values.
 */
package com.appfree.sevenvpn.mainApp

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.vpn.servers.ServerManager
import com.appfree.sevenvpn.mainApp.api.Data.ParsedCategory
import com.appfree.sevenvpn.R

/** Lists the categories with their best ping; a tap selects a server of that category. */
class ServersActivity : Activity() {
    /**
     * The manager reports through this with the same index that was passed to pingCategoryByName.
     */
    interface ProgressListener {
        fun onProgress(position: Int)
    }

    private lateinit var manager: ServerManager
    private lateinit var categories: List<ParsedCategory>
    /**
     * This is the adapter's backing list. Index i always holds the row for categories[i], so it
     * must never be reordered apart from categories.
     */
    private val rows = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var selection: TextView

    private val progress = object : ProgressListener {
        override fun onProgress(position: Int) {
            rows[position] = row(categories[position])
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_servers)
        manager = ServerManager.getInstance(this)
        // orEmpty covers a manager with no parsed lists: the screen then has no rows and pings
        // nothing.
        categories = manager.getParsedServers()?.categories.orEmpty().toList()
        categories.mapTo(rows) { row(it) }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        selection = findViewById<TextView>(R.id.selection)!!
        selection.text = manager.getConfigUri(true)
        val list = findViewById<ListView>(R.id.list)!!
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> select(categories[position]) }
        // The listener is set before any ping starts, so no progress report can arrive before it.
        manager.setServersListener(progress)
        // name!! throws for a category that has no name.
        categories.forEachIndexed { position, category -> manager.pingCategoryByName(category.name!!, position) }
    }

    override fun onDestroy() {
        manager.setServersListener(null)
        super.onDestroy()
    }

    /** The config with the lowest answered ping so far, if any answered. */
    private fun fastest(category: ParsedCategory) =
        category.configs.orEmpty().filter { (it.ping ?: -1) >= 0 }.minByOrNull { it.ping!! }

    /**
     * If the best answered ping is 42, the row uses the ping_ms text for 42. A category with no
     * answered ping uses the no_ping text instead. Either text is then placed into the row format
     * after the name.
     */
    private fun row(category: ParsedCategory): String {
        val best = fastest(category)?.ping
        val ping = if (best == null) getString(R.string.no_ping) else getString(R.string.ping_ms, best)
        return getString(R.string.row, category.name, ping)
    }

    /** Takes the fastest config, else the first. */
    private fun select(category: ParsedCategory) {
        // configs!!.first() throws if the category has no configs. true forces the selection,
        // which matters because an unforced one is ignored while connected.
        manager.selectServer(fastest(category) ?: category.configs!!.first(), true)
        selection.text = manager.getConfigUri(true)
    }
}
