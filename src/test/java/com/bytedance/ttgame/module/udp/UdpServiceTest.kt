/*
 * Runs the UDP module end to end on loopback: an in-process HTTP server serves one strategy, and
 * UDP sockets answer pings at once, after 2.1 s or never. Tests then use awaitLogs to move the
 * main Looper until the expected "udp" events or monitor messages appear in ShadowLog; tearDown
 * closes the sockets.
 */
package com.bytedance.ttgame.module.udp

import android.os.Looper
import app.main.SubModuleContext
import app.optional.udp.ProbeConfig
import app.optional.udp.ProbeSchedule
import app.optional.udp.UdpPingProbe
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class UdpServiceTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Port 0 binds any free port, which speedTest reads into the server URL.
     */
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val echo = DatagramSocket(0, loopback)
    private val late = DatagramSocket(0, loopback)
    /**
     * Bound but never read, so every ping to it goes unanswered.
     */
    private val silent = DatagramSocket(0, loopback)
    /**
     * The query string of each get_strategy request, in arrival order.
     */
    private val queries = mutableListOf<String>()

    @Before
    fun setUp() {
        SdkCoreData.appContext = RuntimeEnvironment.getApplication()
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        ShadowChoreographer.setPaused(true)
        // echo answers each ping at once, late answers it after 2.1 s
        for ((socket, delay) in listOf(echo to 0L, late to 2100L)) thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(128), 128)
            // A receive that fails once tearDown closes the socket is swallowed, and the isClosed
            // check then ends the loop.
            while (!socket.isClosed) runCatching {
                socket.receive(packet)
                // Copied because the next receive reuses the packet's buffer.
                val pong = DatagramPacket(packet.data.copyOf(packet.length), packet.length, packet.socketAddress)
                // Each reply waits on its own thread, so a delay never holds back the next
                // receive.
                thread(isDaemon = true) { Thread.sleep(delay); runCatching { socket.send(pong) } }
            }
        }
    }

    @After
    fun tearDown() {
        http.stop(0)
        echo.close()
        late.close()
        silent.close()
    }

    /** Serves the strategy body with the status, starts the module on it and starts a speed test. */
    private fun speedTest(status: Int, endDelay: Int, vararg ports: Int) {
        val servers = ports.joinToString(",") { """{"ip":"127.0.0.1","port":$it,"region_id":"sg"}""" }
        // Five pings 20 ms apart to each given port, then endDelay ms of waiting.
        val body = """{"data":[{"strategy_id":1,"interval":20,"count":5,"target_id":"ping","end_delay":$endDelay,"speed_servers":[$servers]}]}"""
        http.createContext("/get_strategy") { exchange ->
            queries += exchange.requestURI.query
            // body.length counts chars, equal to bytes for this ASCII body; with 500 Retrofit's
            // await fails.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        val lifecycle: ModuleLifecycle = Lifecycle()
        val config = JSONObject().put("server_url", "http://127.0.0.1:${http.address.port}/")
        lifecycle.onInit(SubModuleContext(RuntimeEnvironment.getApplication(), config))
        ModuleManager.getService(IUdpService::class.java)!!.startSpeedTest("sg", "10.0.0.1", "battle-7", 42L)
    }

    /** Runs the main Looper until the tag has logged count messages that start with the prefix. */
    private fun awaitLogs(tag: String, prefix: String, count: Int): List<String> {
        repeat(100) {
            val messages = ShadowLog.getLogsForTag(tag).map { it.msg }.filter { it.startsWith(prefix) }
            if (messages.size >= count) return messages
            Thread.sleep(100)
            // The sleep lets IO work run in real time; idling moves the main Looper's clock so
            // main-thread work, such as the sampler loop, runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fail("no $count \"$prefix\" logs of $tag")
        return emptyList()
    }

    /**
     * Each event's JSON follows the prefix that the SdkCoreData stub writes.
     */
    private fun udpEvents(count: Int) =
        awaitLogs("SdkCoreData", "sendLog udp ", count).map { JSONObject(it.removePrefix("sendLog udp ")) }

    @Test
    fun aSpeedTestReportsEachSpeedServer() {
        // The echo port is listed twice, so two speed servers each report one event.
        speedTest(200, 300, echo.localPort, echo.localPort)
        val events = udpEvents(2)
        assertEquals(2, events.size)
        for (event in events) {
            assertEquals("battle-7", event.getString("battle_id"))
            assertEquals("10.0.0.1", event.getString("game_svr_ip"))
            assertEquals(42L, event.getLong("eid"))
            assertEquals(0.0, event.getDouble("lost"), 0.0)
            assertTrue(event.getLong("min") <= event.getLong("max"))
        }
        // Exactly one strategy request, with the region as scene and the game server address as
        // ip.
        assertEquals(listOf("scene=sg&ip=10.0.0.1"), queries)
    }

    @Test
    fun aServerThatNeverAnswersLosesEveryPing() {
        speedTest(200, 300, silent.localPort)
        val event = udpEvents(1).single()
        assertEquals(1.0, event.getDouble("lost"), 0.0)
        // No pong at all gives a lost share of 1.0 and a score of 0.
        assertEquals(0.0, event.getDouble("score"), 0.0)
    }

    @Test
    fun aReplyLaterThanTwoSecondsIsLost() {
        // The 2500 ms end delay outlasts the 2.1 s reply, so the loss comes from the 2 s limit.
        speedTest(200, 2500, late.localPort)
        assertEquals(1.0, udpEvents(1).single().getDouble("lost"), 0.0)
    }

    @Test
    fun cancelledPingsStillCloseTheProbe() {
        val server = ProbeConfig("127.0.0.1", echo.localPort, "sg")
        // Five pings 1000 ms apart take seconds; cancelling after 200 ms cuts them short.
        val schedule = ProbeSchedule(1, 1000, 5, "ping", 300, listOf(server))
        val probe = UdpPingProbe(schedule, server)
        val lifecycle: ModuleLifecycle = Lifecycle()
        lifecycle.onInit(SubModuleContext(RuntimeEnvironment.getApplication(), JSONObject()))
        runBlocking {
            val pings = launch(Dispatchers.IO) { sendPings(schedule, probe, server) }
            delay(200)
            pings.cancelAndJoin()
        }
        // The probe must still write its close message to the monitor.
        awaitLogs("SdkMonitorManager", "${probe.label()} socket close.", 1)
    }

    @Test
    fun aFailedRequestReachesTheMonitorThroughTheGameHandler() {
        // The 500 makes await throw inside the speed test, and the game handler is expected to
        // pass it to the monitor.
        speedTest(500, 300, echo.localPort)
        awaitLogs("SdkMonitorManager", "game Exception!!!!", 1)
    }
}
