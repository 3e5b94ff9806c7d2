package com.bytedance.ttgame.module.udp

import android.os.Looper
import app.main.SubModuleContext
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import timber.log.Timber

/**
 * The host's part: starts the module and runs one speed test against the QoS server at qos.url
 * (stubs/qos_server.py), printing the log, "udp" events included.
 */
@RunWith(RobolectricTestRunner::class)
class UdpModuleExample {

    @Test
    fun run() {
        // Timber and ShadowLog write to stdout, so the run prints its log.
        Timber.plant(Timber.DebugTree())
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        SdkCoreData.appContext = app
        // PerfSampler finds this process by pid, so the shadow pid is the real one.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        // Frames come when the main Looper's clock moves, as on a device.
        ShadowChoreographer.setPaused(true)

        // qos.url overrides the local default; Retrofit requires the trailing slash.
        val config = JSONObject().put("server_url", System.getProperty("qos.url", "http://127.0.0.1:8765/"))
        val lifecycle: ModuleLifecycle = Lifecycle()
        lifecycle.onInit(SubModuleContext(app, config))
        // getService gives null without a service registration, which !! turns into an exception.
        ModuleManager.getService(IUdpService::class.java)!!.startSpeedTest(
            System.getProperty("region", "sg"),
            System.getProperty("gameSvrIp", "10.0.0.1"),
            System.getProperty("battleId", "battle-1"),
            System.getProperty("eventId", "1").toLong()
        )
        // The main Looper runs the sampler, a second at a time, a frame at a time; the reports
        // follow the last ping by the end delay.
        val frame = ShadowChoreographer.getFrameDelay()
        var seconds = 0
        // Stops after 30 seconds at most, or as soon as the first udp event is logged.
        while (seconds++ < 30 && ShadowLog.getLogsForTag("SdkCoreData").none { it.msg.startsWith("sendLog udp") }) {
            Thread.sleep(1000)
            // Moves the main clock about one second in frame steps, so the sampler's one-second
            // delay fires.
            repeat((1000 / frame.toMillis()).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(frame) }
        }
        // One more second lets events that follow the first reach the log.
        Thread.sleep(1000)
    }
}
