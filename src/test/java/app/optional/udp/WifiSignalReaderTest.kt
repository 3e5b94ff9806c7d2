/*
 * Checks WifiSignalReader's RSSI-to-level steps and ASU-to-dBm conversion, where Int.MAX_VALUE
 * marks an unknown reading and maps to level -1.
 */
package app.optional.udp

import org.junit.Assert.assertEquals
import org.junit.Test

class WifiSignalReaderTest {

    @Test
    fun rssiLevelsStepAtTheirThresholds() {
        // Each threshold is its level's lowest RSSI: -75 gives 4, -76 gives 3.
        val levels = listOf(-75, -76, -85, -86, -95, -96, -100, -101).map { WifiSignalReader.rssiToLevel(it) }
        assertEquals(listOf(4, 3, 3, 2, 2, 1, 1, 0), levels)
        assertEquals(-1, WifiSignalReader.rssiToLevel(Int.MAX_VALUE))
    }

    @Test
    fun asuOutside0To31IsTheUnknownMarker() {
        assertEquals(-113, WifiSignalReader.asuToDbm(0))
        // Both ends fit dBm = 2 × asu − 113.
        assertEquals(-51, WifiSignalReader.asuToDbm(31))
        assertEquals(Int.MAX_VALUE, WifiSignalReader.asuToDbm(-1))
        assertEquals(Int.MAX_VALUE, WifiSignalReader.asuToDbm(32))
        assertEquals(-1, WifiSignalReader.rssiToLevel(WifiSignalReader.asuToDbm(99)))
    }
}
