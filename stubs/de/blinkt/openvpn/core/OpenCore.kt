package de.blinkt.openvpn.core

import android.content.Context

/**
 * Stand-in for the VPN core's config decoder, which can't be had here: c() hands the bytes back
 * as they came, so the backend's configs are Base64 of plain text.
 */
class OpenCore {
    fun c(data: ByteArray, time: Long, mode: Int, context: Context): ByteArray = data

    companion object {
        fun a(): OpenCore = OpenCore()
    }
}
