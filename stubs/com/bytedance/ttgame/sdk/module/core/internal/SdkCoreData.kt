// Stand-in for the host SDK's core data: the application context the host sets, and its analytics
// channel, which here writes each event and its JSON to android.util.Log.
package com.bytedance.ttgame.sdk.module.core.internal

import android.content.Context
import android.util.Log
import org.json.JSONObject

class SdkCoreData private constructor() {

    fun sendLog(event: String, params: JSONObject) {
        Log.i("SdkCoreData", "sendLog $event $params")
    }

    companion object {
        lateinit var appContext: Context

        private val instance = SdkCoreData()

        fun getInstance(): SdkCoreData = instance
    }
}
