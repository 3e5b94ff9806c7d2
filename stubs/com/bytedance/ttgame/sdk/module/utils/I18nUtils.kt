// Stand-in for the host SDK's region helper: America is told by the device's default time zone.
package com.bytedance.ttgame.sdk.module.utils

import java.util.TimeZone

object I18nUtils {
    fun isAmerica(): Boolean = TimeZone.getDefault().id.startsWith("America/")
}
