// Stand-in for the host framework's lifecycle interface that a sub-module implements.
package com.bytedance.ttgame.framework.module.spi

import app.main.SubModuleContext

interface ModuleLifecycle {
    fun onInit(subModuleContext: SubModuleContext)
}
