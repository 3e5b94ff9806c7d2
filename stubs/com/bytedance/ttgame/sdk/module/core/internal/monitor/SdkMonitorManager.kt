// Stand-in for the host SDK's monitor: each event is written to android.util.Log.
package com.bytedance.ttgame.sdk.module.core.internal.monitor

import android.util.Log

object SdkMonitorManager {
    fun monitorEvent(message: String) {
        Log.i("SdkMonitorManager", message)
    }
}
