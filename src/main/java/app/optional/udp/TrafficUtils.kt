package app.optional.udp

import android.content.Context
import android.net.TrafficStats

object TrafficUtils {
    // (time, bytes received plus sent since boot) of each reading, oldest first
    private val readings = mutableListOf<Pair<Long, Long>>()

    /**
     * Bytes received plus sent by the device between the two times: the total now less the total
     * of the newest reading taken at or before beginTime, or less 0 when there is none yet.
     */
    @Synchronized
    fun getTrafficBytes(context: Context, beginTime: Long, endTime: Long): Long {
        val total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        val begin = readings.lastOrNull { it.first <= beginTime }
        // Windows move forward, so readings older than this window's begin are not read again.
        if (begin != null) readings.removeAll { it.first < begin.first }
        // Stored under endTime, so a next window that begins at endTime measures from this total.
        readings.add(endTime to total)
        // E.g. readings (0, 1500) and (5000, 2300), beginTime 5000, total now 2600: gives 300. A
        // first call gives the whole total since boot.
        return total - (begin?.second ?: 0L)
    }
}
