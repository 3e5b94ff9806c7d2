package app.optional.udp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.SignalStrengthBuilder

/**
 * The frame and signal callbacks that PerfSampler registers when it starts. Robolectric drops them
 * after the test that starts it, so this class holds one test and runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
class PerfSamplerStartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The last entry, since each record call appends one sample.
     */
    private fun newest(samples: JSONArray) = samples.get(samples.length() - 1)

    /**
     * Makes the active network report only this transport, which decides whether the signal comes
     * from Wi-Fi or cellular.
     */
    private fun onTransport(transport: Int) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    @Test
    fun framesAndSignalComeFromTheCallbacks() {
        // PerfSampler reads SdkCoreData.appContext, so it is set before the first call.
        SdkCoreData.appContext = app
        // While paused, frames come only when idleFor moves the main Looper's clock.
        ShadowChoreographer.setPaused(true)

        // Frames: nothing before the first frame, then the frames drawn since the last flush.
        PerfSampler.recordFps()
        assertEquals(0, PerfSampler.getFpsSamples().length())
        val frame = ShadowChoreographer.getFrameDelay()
        // One frame delay per idle, so each call delivers one frame.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
        PerfSampler.recordFps()
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
        PerfSampler.recordFps()
        // Ten frame delays give 9 in the first flush; the four after it give all 4.
        assertEquals("[9,4]", PerfSampler.getFpsSamples().toString())

        // Signal off Wi-Fi: 0 before any telephony callback, then the last cellular level.
        onTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        PerfSampler.recordSignal()
        assertEquals(0, newest(PerfSampler.getSignalSamples()))
        // With RSRP -90 dBm this cell strength reports level 3, the value asserted below.
        val lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRsrq(-10).setRssnr(100).build()
        val telephonyManager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephonyManager).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(lte)).build())
        PerfSampler.recordSignal()
        assertEquals(3, newest(PerfSampler.getSignalSamples()))

        // Signal on Wi-Fi: the level of the Wi-Fi RSSI.
        onTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setRssi(-50)
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifiInfo)
        PerfSampler.recordSignal()
        // RSSI -50 is at or above the -75 step of rssiToLevel, so the level is 4.
        assertEquals(4, newest(PerfSampler.getSignalSamples()))
    }
}
