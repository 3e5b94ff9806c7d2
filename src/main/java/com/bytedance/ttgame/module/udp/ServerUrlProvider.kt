/*
 * Function object that returns the probe server base address: one host when I18nUtils reports
 * America, the other host otherwise.
 */
package com.bytedance.ttgame.module.udp

import com.bytedance.ttgame.sdk.module.utils.I18nUtils

internal object ServerUrlProvider : () -> String {
    override fun invoke(): String = getServerUrl()

    fun getServerUrl(): String {
        return if (I18nUtils.isAmerica()) {
            "https://qos-us.example/"
        } else {
            "https://qos-sg.example/"
        }
    }
}
