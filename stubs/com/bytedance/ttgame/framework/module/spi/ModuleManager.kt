// Stand-in for the host framework's service registry: one instance per interface, found through
// java.util.ServiceLoader from the modules' META-INF/services registrations.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader

object ModuleManager {
    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T : Any> getService(clazz: Class<T>): T? {
        val service = services[clazz] ?: ServiceLoader.load(clazz, clazz.classLoader).firstOrNull()?.also { services[clazz] = it }
        return service?.let { clazz.cast(it) }
    }
}
