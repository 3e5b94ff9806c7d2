/*
 * Collects rolling samples of signal level, app CPU usage, traffic and frame rate. Listeners set
 * up on first access keep a live frame counter and the latest cellular level, and each record
 * method appends one reading to its own list when called. The get methods return the newest window
 * of a list as JSON, trimSamples shortens lists that have grown to five windows, and the clear
 * methods empty them. All of this state is shared through the one singleton.
 */
package app.optional.udp

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Choreographer
import app.main.isWifi
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import org.json.JSONArray
import timber.log.Timber
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.RandomAccessFile

object PerfSampler {

    /**
     * Kept open between readings and rewound with seek, so each call rereads the files without
     * reopening them.
     */
    private var procStatFile: RandomAccessFile? = null
    private var appStatFile: RandomAccessFile? = null
    /**
     * Ticks from the previous reading; null until the first reading, which only sets this baseline
     * and returns 0.
     */
    private var lastTotalCpuTime: Long? = null
    private var lastAppCpuTime: Long? = null

    /**
     * -1 means no frame has been drawn yet, and recordFps adds no sample in that state.
     */
    private var frameCount = -1

    /**
     * 0 until the first listener callback arrives; -1 when the strength is null or unknown.
     */
    private var signalLevel = 0

    /**
     * Number of newest samples the getters return and the unit for trimSamples; fpsWindow does the
     * same for frame counts.
     */
    private var sampleWindow = 12
    private var fpsWindow = 60

    private var signalSamples = mutableListOf<Int>()
    private var cpuSamples = mutableListOf<Float>()
    private var trafficSamples = mutableListOf<Long>()
    private var fpsSamples = mutableListOf<Int>()

    /**
     * Choreographer.getInstance needs a thread with a Looper, so the first access to this object
     * must come from such a thread.
     */
    init {
        Choreographer.getInstance().postFrameCallback(object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Counts the frames drawn since the last recordFps, because that method
                // resets the value to 0. It starts at -1, so the first frame brings it to 0.
                frameCount += 1
                Choreographer.getInstance().postFrameCallback(this)
            }

        })
        val telephonyManager = SdkCoreData.appContext.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(object : PhoneStateListener() {

            override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                signalLevel = when {
                    signalStrength == null -> -1
                    // Before API 23 the GSM ASU reading is passed through WifiSignalReader to get
                    // a level, and an Int.MAX_VALUE reading gives -1 instead.
                    Build.VERSION.SDK_INT >= 23 -> signalStrength.level
                    else -> {
                        val asu = signalStrength.gsmSignalStrength
                        when (asu) {
                            Int.MAX_VALUE -> -1
                            else -> WifiSignalReader.rssiToLevel(WifiSignalReader.asuToDbm(asu))
                        }
                    }
                }
                super.onSignalStrengthsChanged(signalStrength)
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
    }

    fun recordSignal() {
        // Off Wi-Fi this reuses the last cellular level stored by the listener rather than reading
        // a new one.
        if (SdkCoreData.appContext.isWifi()) {
            signalSamples.add(WifiSignalReader.getWifiSignalLevel())
        } else {
            signalSamples.add(signalLevel)
        }
    }

    fun recordCpu() {
        val cpu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            readCpuFromTop()
        } else {
            readCpuFromProc()
        }
        cpuSamples.add(cpu)
    }

    /**
     * Stores the bytes reported for the windowMillis before now, so 5000 covers the last five
     * seconds.
     */
    fun recordTraffic(windowMillis: Int) {
        val now = System.currentTimeMillis()
        trafficSamples.add(
            TrafficUtils.getTrafficBytes(
                SdkCoreData.appContext,
                beginTime = now - windowMillis,
                endTime = now
            )
        )
    }

    /**
     * Stores the frames drawn since the previous call; called once a second, each sample is the
     * frame rate.
     */
    fun recordFps() {
        if (frameCount != -1) {
            fpsSamples.add(frameCount)
            frameCount = 0
        }
    }

    /**
     * Returns the app's share of CPU ticks since the previous call. Splitting the first /proc/stat
     * line on single spaces leaves an empty token after cpu, so indices 2 to 8 are user through
     * softirq. Indices 13 and 14 of the process stat line are utime and stime.
     */
    private fun readCpuFromProc(): Float {
        var cpuRate = 0f
        try {
            if (procStatFile != null && appStatFile != null) {
                procStatFile?.seek(0)
                appStatFile?.seek(0)
            } else {
                procStatFile = RandomAccessFile("/proc/stat", "r")
                appStatFile = RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r")
            }

            val procInfos = procStatFile!!.readLine().split(" ")
            val appInfos = appStatFile!!.readLine().split(" ")

            val totalCpuTime = (procInfos[2].toLong() + procInfos[3].toLong() + procInfos[4].toLong() +
                    procInfos[5].toLong() + procInfos[6].toLong() +
                    procInfos[7].toLong() + procInfos[8].toLong())
            val appCpuTime = (appInfos[13].toLong() + appInfos[14].toLong())

            if (lastTotalCpuTime == null && lastAppCpuTime == null) {
                lastTotalCpuTime = totalCpuTime
                lastAppCpuTime = appCpuTime
            } else {
                // Example: if app ticks rose by 20 while total ticks rose by 400, the result is 20
                // / 400 * 100 = 5.
                cpuRate = ((appCpuTime - lastAppCpuTime!!) / (totalCpuTime - lastTotalCpuTime!!).toFloat() * 100)
                lastTotalCpuTime = totalCpuTime
                lastAppCpuTime = appCpuTime
            }
        } catch (e: Exception) {
            Timber.tag("{gsdk_udp}").w(e.localizedMessage)
            MonitorReporter.report(SdkMonitorManager, "{gsdk_udp}:Caught ${e.localizedMessage}")
        }
        return cpuRate
    }

    /**
     * Runs top once. A header line sets the CPU column, then the first row that starts with this
     * process id gives the value, which is divided by the core count, so 25.0 on 4 cores returns
     * 6.25. If the output ends with no match, it returns 0.
     */
    private fun readCpuFromTop(): Float {
        var cpuRate = 0f
        var process: Process? = null
        try {
            process = Runtime.getRuntime().exec("top -n 1")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var cpuIndex = -1
            var line: String
            while (true) {
                line = reader.readLine() ?: return 0f
                line = line.trim(' ')
                if (TextUtils.isEmpty(line)) continue

                // A header line tells which column holds the CPU usage
                val column = findCpuColumn(line)
                if (column != -1) {
                    cpuIndex = column
                    continue
                }
                if (line.startsWith(android.os.Process.myPid().toString()) && cpuIndex != -1) {

                    val arr = line.split("\\s+".toRegex())
                    if (arr.size <= cpuIndex) continue

                    var cpuInfo = arr[cpuIndex]

                    if (cpuInfo.endsWith("%")) {
                        cpuInfo = cpuInfo.substring(0, cpuInfo.lastIndexOf("%"))
                    }
                    val cpu = cpuInfo.toFloat()
                    val numOfCpu = Runtime.getRuntime().availableProcessors()
                    cpuRate = cpu / numOfCpu
                    return cpuRate
                }
            }
        } catch (e: Exception) {
            Timber.tag("{gsdk_udp}").w(e.localizedMessage)
            MonitorReporter.report(SdkMonitorManager, "{gsdk_udp}:Caught ${e.localizedMessage}")
        } finally {
            // Ends top on every exit path, including the early returns.
            process?.destroy()
        }
        return cpuRate
    }

    /**
     * Index of the first token containing CPU, for example 8 for PID USER PR NI VIRT RES SHR S
     * %CPU, else -1.
     */
    private fun findCpuColumn(line: String): Int {
        if (line.contains("CPU")) {
            val titles = line.split("\\s+".toRegex())
            titles.forEachIndexed { i, title ->
                if (title.contains("CPU")) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Returns the newest sampleWindow entries without removing them; 15 samples with a window of
     * 12 yield entries 3 to 14.
     */
    fun getSignalSamples(): JSONArray {
        return if (signalSamples.size > sampleWindow) {
            JSONArray(signalSamples.subList(signalSamples.size - sampleWindow, signalSamples.size))
        } else {
            JSONArray(signalSamples)
        }
    }

    fun getCpuSamples(): JSONArray {
        return if (cpuSamples.size > sampleWindow) {
            JSONArray(cpuSamples.subList(cpuSamples.size - sampleWindow, cpuSamples.size))
        } else {
            JSONArray(cpuSamples)
        }
    }

    fun getTrafficSamples(): JSONArray {
        return if (trafficSamples.size > sampleWindow) {
            JSONArray(trafficSamples.subList(trafficSamples.size - sampleWindow, trafficSamples.size))
        } else {
            JSONArray(trafficSamples)
        }
    }

    fun getFpsSamples(): JSONArray {
        return if (fpsSamples.size > fpsWindow) {
            JSONArray(fpsSamples.subList(fpsSamples.size - fpsWindow, fpsSamples.size))
        } else {
            JSONArray(fpsSamples)
        }
    }

    fun clearSignalSamples() {
        if (signalSamples.size > 0) signalSamples.clear()
    }

    fun clearCpuSamples() {
        if (cpuSamples.size > 0) cpuSamples.clear()
    }

    fun clearTrafficSamples() {
        if (trafficSamples.size > 0) trafficSamples.clear()
    }

    fun clearFpsSamples() {
        if (fpsSamples.size > 0) fpsSamples.clear()
    }

    /**
     * A list that has reached five windows (60 entries with the default 12) is replaced by a new
     * list of its newest window. This bounds memory without changing what the getters return.
     */
    fun trimSamples() {
        if (signalSamples.size >= sampleWindow * 5) {
            signalSamples = signalSamples.takeLast(sampleWindow).toMutableList()
        }
        if (cpuSamples.size >= sampleWindow * 5) {
            cpuSamples = cpuSamples.takeLast(sampleWindow).toMutableList()
        }
        if (trafficSamples.size >= sampleWindow * 5) {
            trafficSamples = trafficSamples.takeLast(sampleWindow).toMutableList()
        }
        if (fpsSamples.size >= fpsWindow * 5) {
            fpsSamples = fpsSamples.takeLast(fpsWindow).toMutableList()
        }
    }

    fun setSampleWindow(windowSize: Int) {
        sampleWindow = windowSize
    }

    fun setFpsWindow(windowSize: Int) {
        fpsWindow = windowSize
    }
}
