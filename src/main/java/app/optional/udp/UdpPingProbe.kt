package app.optional.udp

import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * UDP-based latency probe for a single speed server.
 *
 * Lifecycle:
 *  1. Construct with strategy config + target server info.
 *  2. [startReceiving] launches an IO coroutine to listen for pong responses.
 *  3. For each sequence number: [sendPacket] timestamps and sends a ping.
 *  4. After all probes complete: [close] tears down the socket and triggers the analytics report.
 *
 * Measurement:
 *  - Performance samples are read from [PerfSampler] at report time.
 *  - RTT is derived from the [pendingSends] timestamp map.
 */
class UdpPingProbe(
    private val strategy: ProbeSchedule,
    private val speedSvr: ProbeConfig,
    private val battleId: String = "",
    private val gameSvrIp: String = "",
    private val eventId: Long = 0L
) {
    private val socket = DatagramSocket() // UDP socket for sending/receiving pings (one per probe instance)
    private val receiveBuffer = ByteArray(128) // Small buffer for the minimal JSON payload
    private val pendingSends = ConcurrentHashMap<Int, ProbeRecord>() // (seq -> send/receive timestamps)

    // ── Send ─────────────────────────────────────────────────────────────────

    /**
     * Serialises and sends a UDP ping to the target server.
     * The send timestamp is recorded before the packet leaves.
     */
    fun sendPacket(address: String, port: Int, cmd: String, seq: Int) {
        val payload = JSONObject().apply {
            put("cmd", cmd)
            put("seq", seq)
        }.toString()

        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag("{gsdk_udp}").w(throwable, label())
        }) {
            val addr = InetAddress.getByName(address)
            val packet = DatagramPacket(payload.toByteArray(), payload.length, addr, port)
            // The send time is stored before the packet goes out, so a fast pong always finds its
            // entry and never gets logged as unknown.
            pendingSends[seq] = ProbeRecord(System.currentTimeMillis(), 0L)
            socket.send(packet)
        }
    }

    // ── Receive ──────────────────────────────────────────────────────────────

    /**
     * Starts the receive loop on an IO coroutine.
     * Runs while the coroutine's scope is active; closing the socket in [close] ends the blocking receive.
     * Each received packet timestamps the matching [ProbeRecord.recvTime].
     */
    fun startReceiving() {
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag("{gsdk_udp}").w(throwable, label())
        }) {
            // One packet object is reused; replies longer than 128 bytes are truncated, which
            // makes the JSON parse fail and gives -1.
            val datagram = DatagramPacket(receiveBuffer, receiveBuffer.size)
            while (this.isActive) {
                // Blocks until a datagram arrives; after close() this throws, and the handler logs
                // it, so the loop ends that way rather than through isActive.
                socket.receive(datagram)
                val raw = String(datagram.data, datagram.offset, datagram.length)
                val seq = parseSeq(raw)

                // A pong with no "seq" field parses as 0, not -1, because optInt falls back to 0;
                // it is only counted when a ping with seq 0 is pending.
                if (seq != -1 && pendingSends.containsKey(seq)) {
                    pendingSends[seq]?.recvTime = System.currentTimeMillis()
                } else {
                    Timber.tag("{gsdk_udp}").w("seq is -1:${seq == -1},$pendingSends not contains $seq")
                    MonitorReporter.report(SdkMonitorManager, "seq is -1:${seq == -1},$pendingSends not contains $seq")
                }
                Timber.tag("{gsdk_udp}").d("${label()}:receive<--- $raw")
                MonitorReporter.report(SdkMonitorManager, "${label()}:receive<--- $raw")
            }
            Timber.tag("{gsdk_udp}").i("${label()} quit receive thread......")
            MonitorReporter.report(SdkMonitorManager, "${label()} quit receive thread......")
        }
    }

    /** Extracts the `"seq"` field from the raw JSON string, or -1 on parse failure. */
    private fun parseSeq(raw: String): Int = try {
        JSONObject(raw).optInt("seq")
    } catch (e: Exception) {
        -1
    }

    // ── Teardown & Report ────────────────────────────────────────────────────

    /**
     * Closes the UDP socket and emits the aggregated statistics to analytics.
     */
    fun close() {
        Timber.tag("{gsdk_udp}").i("${label()} socket close.")
        MonitorReporter.report(SdkMonitorManager, "${label()} socket close.")
        socket.close()

        Timber.tag("{gsdk_udp}").i("$pendingSends")
        Timber.tag("{gsdk_udp}").i("${label()} time delta ${pendingSends.map { it.value.recvTime - it.value.sendTimestamp }}")
        MonitorReporter.report(SdkMonitorManager, "${label()} time delta${pendingSends.map { it.value.recvTime - it.value.sendTimestamp }}")
        pendingSends.forEach {
            if (it.value.recvTime - it.value.sendTimestamp > 2000) { //over 2s
                Timber.tag("{gsdk_udp}")
                    .w("${label()} delay ${it.key}:${it.value.sendTimestamp}---${it.value.recvTime} more than 2s")
                MonitorReporter.report(SdkMonitorManager, "${label()} delay ${it.key}:${it.value.sendTimestamp}---${it.value.recvTime} more than 2s")
                // A reply later than 2 s is reset to 0 so reportStats counts it as lost rather
                // than as a long RTT.
                it.value.recvTime = 0
            }
        }

        reportStats()
    }

    /**
     * Calculates loss rate + RTT statistics (min/max/avg/stddev) from [pendingSends]
     * and emits them via the analytics channel.
     */
    private fun reportStats() {
        val total = pendingSends.size
        if (total == 0) return

        // A ping is lost when recvTime is still 0 or was reset, since only then is it earlier than
        // the send time; a reply within the same millisecond is not lost.
        val losses = pendingSends.asSequence().count { it.value.recvTime < it.value.sendTimestamp }
        val lossRate = losses * 1.0 / total

        // This is a lazy sequence, so count(), min(), max(), average() and stdDev() each walk the
        // map again.
        val deltas = pendingSends.asSequence()
            .filter { it.value.recvTime >= it.value.sendTimestamp }
            .map { it.value.recvTime - it.value.sendTimestamp }

        // With no reply, min and max are sent as 0 and the score becomes 100 times (1 - loss
        // rate), which is 0 when every ping was lost.
        if (deltas.count() == 0) {
            logStats(SdkCoreData.getInstance(), lossRate, 0L, 0L, 0.0, 0.0)
            return
        }

        val min = deltas.min()
        val max = deltas.max()
        val avg = deltas.average()
        val stdDev = deltas.stdDev()

        logStats(SdkCoreData.getInstance(), lossRate, min, max, avg, stdDev)
    }

    /** Population standard deviation of the provided RTT sequence. */
    private fun Sequence<Long>.stdDev(): Double {
        val avg = this.average()
        var sum = 0.0
        var cnt = 0
        this.forEach {
            // A sum of squares of doubles cannot go negative, so this check never fires; -1.0 is
            // returned only when the sequence is empty.
            sum += (it - avg).pow(2)
            cnt++
            if (sum < 0) {
                Timber.tag("{gsdk_udp}").w("${label()} sum overflow!!!!!!!")
                MonitorReporter.report(SdkMonitorManager, "${label()} sum overflow!!!!!!!")
                return -1.0
            }
        }
        if (cnt == 0) return -1.0
        return sqrt(sum / cnt)
    }

    /**
     * Assembles all metrics, including the performance samples from [PerfSampler],
     * and fires the analytics event.
     */
    private fun logStats(
        core: SdkCoreData, lost: Double, min: Long?, max: Long?, average: Double, stdRtt: Double
    ) {
        val payload = JSONObject().apply {
            put("strategy_id", strategy.strategyId)
            put("ip", speedSvr.host)
            put("port", speedSvr.port)
            put("region_id", speedSvr.regionId)
            put("lost", lost)
            put("min", min)
            put("max", max)
            put("average", average)
            put("std_rtt", stdRtt)
            put("battle_id", battleId)
            put("game_svr_ip", gameSvrIp)
            // A 10 ms average costs 1 point and 1000 ms or more costs all 100; the result is then
            // scaled by delivery. For example, 50 ms with 20% loss gives (100 - 5) * 0.8 = 76.
            put("score", (100 - kotlin.math.min(100.0, average / 10)) * (1 - lost))
            put("cpu_mode", DeviceInfo.getCpuMode())
            put("gpu_mode", GpuInfo.getGpuMode())
            put("dbm", PerfSampler.getSignalSamples())
            put("cpu_usage", PerfSampler.getCpuSamples())
            put("net_packets", PerfSampler.getTrafficSamples())
            put("fps", PerfSampler.getFpsSamples())
            if (eventId != 0L) put("eid", eventId)
        }
        // The samples are trimmed only after they have been copied into the payload, so this
        // report still includes them.
        PerfSampler.trimSamples()
        Timber.tag("{gsdk_udp}").i("${label()} sendLog:$payload")
        MonitorReporter.report(SdkMonitorManager, "${label()} sendLog:$payload")
        core.sendLog("udp", payload)
    }

    fun label(): String {
        // The hash code separates log lines from probes that run at the same time.
        return "UDP@" + hashCode()
    }
}
