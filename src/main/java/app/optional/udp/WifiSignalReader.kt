package app.optional.udp

import android.content.Context
import android.net.wifi.WifiManager
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData

/**
 * Wrapper around Android's WifiManager for reading signal strength information.
 * Also converts between signal units and levels.
 */
object WifiSignalReader {

    /**
     * Gets the current Wi-Fi signal level quantized to an integer in [0, 4].
     * Uses RSSI (Received Signal Strength Indicator) measurement.
     *
     * @return Signal level from 0 (poor) to 4 (excellent)
     */
    fun getWifiSignalLevel(): Int {
        val wifiManager = SdkCoreData.appContext
            .applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        val info = wifiManager.connectionInfo
        // Five levels give a result from 0 to 4.
        return WifiManager.calculateSignalLevel(info.rssi, 5)
    }

    /**
     * Converts a signal strength in dBm to a signal level category.
     *
     * @param rssi Signal strength in dBm
     * @return Signal level 0-4 or -1 if the value is Int.MAX_VALUE
     */
    fun rssiToLevel(rssi: Int): Int = when {
        // Int.MAX_VALUE is the marker that asuToDbm returns for an invalid ASU, so it maps to -1
        // here instead of to level 4.
        rssi == Int.MAX_VALUE -> -1 // Unknown/unavailable
        rssi >= -75 -> 4
        rssi >= -85 -> 3
        rssi >= -95 -> 2
        rssi >= -100 -> 1
        else -> 0
    }

    /**
     * Converts ASU (arbitrary strength units) to dBm.
     * Valid ASU range: 0-31.
     * dBm = (ASU * 2) - 113
     *
     * @param asu Arbitrary strength units (0-31)
     * @return dBm value, or Int.MAX_VALUE if ASU is out of range
     */
    fun asuToDbm(asu: Int): Int {
        // For example, ASU 0 gives -113 dBm and ASU 31 gives -51 dBm; any value outside 0..31
        // returns the Int.MAX_VALUE marker.
        return if (asu <= 31 && asu >= 0) {
            -113 + (2 * asu)
        } else {
            Int.MAX_VALUE
        }
    }
}
