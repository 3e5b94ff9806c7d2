/*
 * Checks PerfSampler's CPU and traffic samples and its window-based getters and trim under
 * Robolectric; setUp clears the samples so index 0 is each test's first.
 */
package app.optional.udp

import android.os.Build
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PerfSamplerTest {

    @Before
    fun setUp() {
        SdkCoreData.appContext = RuntimeEnvironment.getApplication()
        // The pid the sampler gets from Android is then this JVM's own.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        ShadowChoreographer.setPaused(true)
        PerfSampler.setSampleWindow(12)
        PerfSampler.clearCpuSamples()
        PerfSampler.clearTrafficSamples()
    }

    private fun busy(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) Math.random()
    }

    @Test
    fun cpuIsTopsRowOfThisProcessPerCore() {
        // The worker keeps this process busy during recordCpu; the bound of 100 expects a share
        // per core, not summed over cores.
        val worker = thread { busy(3000) }
        PerfSampler.recordCpu()
        worker.join()
        val cpu = PerfSampler.getCpuSamples().getDouble(0)
        assertTrue("$cpu", cpu > 0 && cpu <= 100)
    }

    @Test
    fun aCpuColumnThatIsNotANumberGivesZero() {
        // Android's top heads the state letter and the CPU share as one title, S[%CPU].
        val output = File(System.getenv("TOP_OUTPUT"))
        // Under the combined title this row holds S, which is no number, so the sample is 0.
        output.writeText("PID USER PR NI S[%CPU] ARGS\n${ProcessHandle.current().pid()} u0_a1 10 -10 S 5.0 app\n")
        try {
            PerfSampler.recordCpu()
        } finally {
            output.delete()
        }
        assertEquals(0.0, PerfSampler.getCpuSamples().getDouble(0), 0.0)
    }

    @Test
    fun cpuBelowOIsFromProcAfterABaseline() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N)
        // On this path the first reading only sets a baseline and records 0; the second measures
        // the spin since.
        PerfSampler.recordCpu()
        busy(500)
        PerfSampler.recordCpu()
        val samples = PerfSampler.getCpuSamples()
        assertEquals(0.0, samples.getDouble(0), 0.0)
        assertTrue("${samples.getDouble(1)}", samples.getDouble(1) > 0 && samples.getDouble(1) <= 100)
    }

    @Test
    fun trafficIsTheGrowthSinceTheWindowBegan() {
        ShadowTrafficStats.setTotalRxBytes(1000)
        ShadowTrafficStats.setTotalTxBytes(500)
        PerfSampler.recordTraffic(0)
        ShadowTrafficStats.setTotalRxBytes(1600)
        ShadowTrafficStats.setTotalTxBytes(700)
        PerfSampler.recordTraffic(0)
        // Totals go from 1000 + 500 = 1500 to 1600 + 700 = 2300, a growth of 800.
        assertEquals(800L, PerfSampler.getTrafficSamples().getLong(1))
    }

    @Test
    fun gettersGiveTheNewestWindowAndTrimWaitsForFiveWindows() {
        PerfSampler.setSampleWindow(2)
        // Totals 1, 4, ..., 81 grow by 3, 5, ..., 17; a window of 2 gives the newest two, 15 and
        // 17.
        for (total in 1..9) {
            ShadowTrafficStats.setTotalRxBytes(total * total)
            PerfSampler.recordTraffic(0)
        }
        assertEquals("[15,17]", PerfSampler.getTrafficSamples().toString())
        // Nine samples are fewer than five windows of 2, so trim keeps them all; a window of 100
        // shows all nine.
        PerfSampler.trimSamples()
        PerfSampler.setSampleWindow(100)
        assertEquals(9, PerfSampler.getTrafficSamples().length())

        PerfSampler.setSampleWindow(2)
        PerfSampler.recordTraffic(0)
        // The tenth sample fills five windows, so trim keeps only the newest window of 2.
        PerfSampler.trimSamples()
        PerfSampler.setSampleWindow(100)
        assertEquals(2, PerfSampler.getTrafficSamples().length())
    }
}
