/*
 * Logs the message of an uncaught coroutine exception as a warning and sends the same text to the
 * SDK monitor. It works as a coroutine context element under whatever key the constructor
 * receives, and it ignores the context argument.
 */
package com.bytedance.ttgame.module.udp

import app.optional.udp.MonitorReporter
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class CommonExceptionHandler(key: CoroutineContext.Key<*>): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.tag("{gsdk_udp}").w("common Exception!!!!: ${exception.localizedMessage}")
        MonitorReporter.report(SdkMonitorManager, "common Exception!!!!: ${exception.localizedMessage}")
    }
}
