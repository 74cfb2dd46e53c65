/*
 * Measures round trips to a host either by a TCP connect or by an ICMP reachability check, each
 * capped at three seconds.
 */
package util

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/** Round trips in ms, -1 where there is no answer. */
object PingUtil {
    private const val TIMEOUT = 3000

    fun tcp(host: String, port: Int): Long = timed {
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT) }
        true
    }

    fun icmp(host: String): Long = timed { InetAddress.getByName(host).isReachable(TIMEOUT) }

    /**
     * Any exception or false probe gives -1. For example, a connect and close taking 12,400,000 ns
     * yields 12.
     */
    private fun timed(probe: () -> Boolean): Long {
        val start = System.nanoTime()
        return try {
            if (probe()) (System.nanoTime() - start) / 1_000_000 else -1
        } catch (e: Exception) {
            -1
        }
    }
}
