/*
 * Forwards one message to the given SDK monitor as a monitor event.
 */
package app.optional.udp

import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager

object MonitorReporter {
    fun report(monitor: SdkMonitorManager, message: String) {
        monitor.monitorEvent(message)
    }
}
