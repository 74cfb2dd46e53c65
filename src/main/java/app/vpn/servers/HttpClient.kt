package app.vpn.servers

import android.content.Context
import com.appfree.sevenvpn.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * GETs the backend's files. The base address is the string resource backend_url.
 */
class HttpClient(context: Context) {
    private val base = context.getString(R.string.backend_url)

    fun urlFor(name: String): String = "$base$name.json"

    fun fileUrl(name: String): String = "${base}files/$name"

    /** Runs in the background; onSuccess gets the body of a 2xx answer, else onError is called once. */
    fun get(url: String, callback: ServerManager.ConfigCallback) {
        Thread {
            val body = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                if (connection.responseCode / 100 == 2) connection.inputStream.bufferedReader().use { it.readText() } else null
            } catch (e: IOException) {
                null
            }
            if (body != null) callback.onSuccess(body) else callback.onError()
        }.start()
    }
}
