package app.main

import android.content.Context
import org.json.JSONObject

/**
 * What the host hands a sub-module at start: the application context and the sub-module's config.
 */
class SubModuleContext(val appContext: Context, private val subModuleConfig: JSONObject?) {
    /**
     * Null when the host passed no config; the object is handed back as given.
     */
    fun getSubModuleConfig(): JSONObject? = subModuleConfig
}
