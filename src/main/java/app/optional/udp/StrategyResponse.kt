package app.optional.udp

import com.google.gson.annotations.SerializedName

/**
 * The body of get_strategy.
 */
data class StrategyResponse(@SerializedName("data") val data: List<ProbeSchedule>)
