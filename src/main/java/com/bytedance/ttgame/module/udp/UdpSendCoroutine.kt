/*
 * Sends a scheduled series of UDP pings from a coroutine, one packet per ticker tick, numbered
 * from 0. Each goes to the configured host and port with the schedule's target id, or an empty
 * string, as the command. After the last ping it waits endDelay before logging the end, and the
 * probe is closed whichever way the function exits.
 */
package com.bytedance.ttgame.module.udp

import app.optional.udp.MonitorReporter
import app.optional.udp.ProbeConfig
import app.optional.udp.ProbeSchedule
import app.optional.udp.UdpPingProbe
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import timber.log.Timber

internal suspend fun CoroutineScope.sendPings(schedule: ProbeSchedule, probe: UdpPingProbe, config: ProbeConfig) {
    // An initial delay of 0 sends the first ping at once; a count of 5 with interval 1000 sends at
    // about 0, 1, 2, 3 and 4 seconds.
    val ticker = ticker(schedule.interval, 0)
    var endDelay: ReceiveChannel<Unit>? = null

    try {
        repeat(schedule.count) { num ->
            ticker.receive()
            Timber.tag("{gsdk_udp}").d("${probe.label()}:send---> $num")
            MonitorReporter.report(SdkMonitorManager, "${probe.label()}:send---> $num")
            probe.sendPacket(
                address = config.host,
                port = config.port,
                cmd = schedule.targetId ?: "",
                seq = num
            )
        }
        ticker.cancel()
        // The initial delay defaults to endDelay, so the first tick arrives after one full
        // endDelay.
        endDelay = ticker(schedule.endDelay)
        endDelay.receive()
        Timber.tag("{gsdk_udp}").i("${probe.label()} endSend")
        MonitorReporter.report(SdkMonitorManager, "${probe.label()} endSend")
    } finally {
        // The tickers stop and the probe closes also when the scope is cancelled or a step throws.
        ticker.cancel()
        endDelay?.cancel()
        probe.close()
    }
}
