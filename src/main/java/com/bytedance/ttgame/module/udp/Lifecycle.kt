/*
 * Module entry point. onInit keeps the sub-module context in a static field for other code to
 * read, then looks up the IUdpService implementation and starts it with the app context and
 * sub-module config. The cast throws if a different implementation is registered.
 */
package com.bytedance.ttgame.module.udp

import app.main.SubModuleContext
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import kotlin.time.ExperimentalTime

class Lifecycle : ModuleLifecycle {

    companion object {
        @JvmField
        var moduleContext: SubModuleContext? = null
    }

    @ExperimentalTime
    override fun onInit(subModuleContext: SubModuleContext) {
        moduleContext = subModuleContext
        val service = ModuleManager.getService(IUdpService::class.java) as UdpService
        service.onInit(
            context = subModuleContext.appContext,
            subModuleConfig = subModuleContext.getSubModuleConfig()
        )
    }
}
