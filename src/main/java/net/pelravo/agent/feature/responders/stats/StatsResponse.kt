package net.pelravo.agent.feature.responders.stats

import net.pelravo.agent.feature.responders.UuidObject

/**
 * Loads run from 0 to 1; memory is in bytes.
 */
data class StatsResponse(
    val cpuLoad: Double,
    val processCpuLoad: Double,
    val availableProcessors: Int,
    val totalMemory: Long,
    val freeMemory: Long,
    val heapUsed: Long,
) : UuidObject()
