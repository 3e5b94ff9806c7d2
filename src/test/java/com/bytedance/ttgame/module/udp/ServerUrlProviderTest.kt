/*
 * Checks that ServerUrlProvider chooses its server from the default time zone anew on each call.
 */
package com.bytedance.ttgame.module.udp

import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlProviderTest {
    private val zone = TimeZone.getDefault()

    /**
     * The default zone is JVM-wide, so the saved one is restored.
     */
    @After
    fun tearDown() = TimeZone.setDefault(zone)

    @Test
    fun theRegionChoosesTheServerOnEveryCall() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        assertEquals("https://qos-us.example/", ServerUrlProvider())
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"))
        assertEquals("https://qos-sg.example/", ServerUrlProvider())
    }
}
