package app.optional.udp

import com.google.gson.annotations.SerializedName

/**
 * One speed server of a strategy.
 */
data class ProbeConfig(
    @SerializedName("ip") val host: String,
    @SerializedName("port") val port: Int,
    @SerializedName("region_id") val regionId: String?
)
