package app.optional.udp

import android.os.Build

/**
 * Reads only Build constants, so it needs no context and no permission.
 */
object DeviceInfo {
    /** The CPU hardware name that Android reports. */
    fun getCpuMode(): String = Build.HARDWARE
}
