/*
 * Builds a fresh StatsResponse on each call of stats, reading load and memory from the platform
 * MXBean and used heap from the JVM runtime.
 */
package net.pelravo.agent.device

import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import net.pelravo.agent.feature.responders.stats.StatsResponse

/**
 * This machine's processor load and memory, as the JDK reports them.
 */
class StatsProvider {
    /**
     * The cast to the com.sun.management interface exposes load and memory sizes; a JVM whose bean
     * lacks it fails here when the provider is built.
     */
    private val os = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean

    /**
     * heapUsed is the heap allocated to the JVM minus the free part of it.
     */
    fun stats() = StatsResponse(
        cpuLoad = os.cpuLoad,
        processCpuLoad = os.processCpuLoad,
        availableProcessors = os.availableProcessors,
        totalMemory = os.totalMemorySize,
        freeMemory = os.freeMemorySize,
        heapUsed = Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() },
    )
}
