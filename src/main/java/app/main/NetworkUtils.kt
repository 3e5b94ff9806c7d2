/*
 * Reports whether the active network carries Wi-Fi, read from the connectivity service's
 * capabilities.
 */
package app.main

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** True when the active network has Wi-Fi transport. */
fun Context.isWifi(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    // A null from no active network or no capabilities gives false.
    return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}
