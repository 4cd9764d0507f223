/*
 * Reply holding log entries, a hasMore flag and a nullable cursor.
 */
package net.pelravo.agent.feature.responders.logs

import net.pelravo.agent.feature.responders.UuidObject

data class LogsResponse(
    val entries: List<LogEntry>,
    val hasMore: Boolean,
    val cursor: String?,
) : UuidObject()
