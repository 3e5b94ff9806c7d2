/*
 * Reads the declared OpenGL ES version through the activity service of SdkCoreData's application
 * context.
 */
package app.optional.udp

import android.app.ActivityManager
import android.content.Context
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData

object GpuInfo {
    /** The OpenGL ES version that the device declares. */
    fun getGpuMode(): String {
        // SdkCoreData.appContext is lateinit, so the host must set it before this call.
        val activityManager = SdkCoreData.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.deviceConfigurationInfo.glEsVersion
    }
}
