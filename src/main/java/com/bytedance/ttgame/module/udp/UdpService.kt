package com.bytedance.ttgame.module.udp

import android.content.Context
import app.optional.udp.PerfSampler
import app.optional.udp.UdpPingProbe
import com.bytedance.ttgame.module.udp.api.IUdpService
import com.bytedance.ttgame.module.udp.net.UdpApi
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.await
import retrofit2.converter.gson.GsonConverterFactory

class UdpService : IUdpService {

    /**
     * SupervisorJob keeps one failed child, a sample or a speed test, from cancelling the scope
     * and with it the sampler loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + CommonExceptionHandler(CoroutineExceptionHandler))

    // The strategy server's address, read anew for each request.
    private var serverUrl: () -> String = ServerUrlProvider

    fun onInit(context: Context, subModuleConfig: JSONObject?) {
        // optString gives "" for a missing key, so an absent or empty server_url keeps
        // ServerUrlProvider; a set one is used for every later request.
        subModuleConfig?.optString("server_url")?.takeIf { it.isNotEmpty() }?.let { url -> serverUrl = { url } }
        // PerfSampler is first touched here, on the main thread, where its Choreographer lives.
        // Frames are counted every second and the other samples every 5 seconds, so a minute
        // fills fpsWindow and sampleWindow.
        scope.launch(Dispatchers.Main.immediate) {
            var seconds = 0
            while (true) {
                PerfSampler.recordFps()
                // Post-increment makes this true at 0, 5, 10 and so on, so the first samples are
                // taken at once.
                if (seconds++ % 5 == 0) {
                    // A failed sample goes to the common handler and leaves this loop running.
                    scope.launch(Dispatchers.IO) {
                        PerfSampler.recordSignal()
                        PerfSampler.recordCpu()
                        PerfSampler.recordTraffic(5000)
                    }
                }
                delay(1000)
            }
        }
    }

    override fun startSpeedTest(region: String, gameSvrIp: String, battleId: String, eventId: Long) {
        // This handler has the common handler's key, so it takes its place for the speed test.
        scope.launch(Dispatchers.IO + GameExceptionHandler(CoroutineExceptionHandler)) {
            // Retrofit's baseUrl throws unless the URL ends in "/", so server_url must end with
            // one.
            val api = Retrofit.Builder()
                .baseUrl(serverUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UdpApi::class.java)
            // A non-2xx answer makes await throw HttpException, which goes to the game handler,
            // and then no probe starts.
            api.getStrategy(region, gameSvrIp).await().data.forEach { strategy ->
                strategy.speedServers.forEach { server ->
                    val probe = UdpPingProbe(strategy, server, battleId, gameSvrIp, eventId)
                    // Receiving starts before any ping to this server is sent, so a quick pong is
                    // not missed.
                    probe.startReceiving()
                    // Each server pings in its own child coroutine, in parallel, under the same IO
                    // dispatcher and game handler.
                    launch { sendPings(strategy, probe, server) }
                }
            }
        }
    }
}
