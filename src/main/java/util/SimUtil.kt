package util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

object SimUtil {
    /** "mobile" on mobile data, "other" on any other network or none. */
    fun networkType(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        return if (manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE) "mobile" else "other"
    }

    /** The SIM operator's name, "" when there is none. */
    fun operator(context: Context): String =
        context.getSystemService(TelephonyManager::class.java)!!.simOperatorName ?: ""
}
