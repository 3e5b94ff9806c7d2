/*
 * Retrofit-style HTTP interface for fetching the probe strategy; the region argument is sent as
 * the scene query parameter, along with the ip.
 */
package com.bytedance.ttgame.module.udp.net

import app.optional.udp.StrategyResponse
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query

interface UdpApi {

    @GET("get_strategy")
    fun getStrategy(
        @Query("scene") region: String,
        @Query("ip") ip: String
    ): Call<StrategyResponse>
}
