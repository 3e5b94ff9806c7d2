/*
 * Reports like the common handler but logs at info level with a game prefix, which tells the two
 * handlers' reports apart. Its context key is whatever the constructor argument supplies.
 */
package com.bytedance.ttgame.module.udp

import app.optional.udp.MonitorReporter
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class GameExceptionHandler(key: CoroutineContext.Key<*>): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.tag("{gsdk_udp}").i("game Exception!!!!: ${exception.localizedMessage}")
        MonitorReporter.report(SdkMonitorManager, "game Exception!!!!: ${exception.localizedMessage}")
    }
}
