package app.optional.udp

import com.google.gson.annotations.SerializedName

/**
 * One probe strategy: count pings, interval ms apart, to each of its speed servers, then endDelay
 * ms of waiting for late pongs.
 */
data class ProbeSchedule(
    @SerializedName("strategy_id") val strategyId: Int,
    @SerializedName("interval") val interval: Long,
    @SerializedName("count") val count: Int,
    @SerializedName("target_id") val targetId: String?,
    @SerializedName("end_delay") val endDelay: Long,
    @SerializedName("speed_servers") val speedServers: List<ProbeConfig>
)
