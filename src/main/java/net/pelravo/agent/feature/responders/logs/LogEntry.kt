/*
 * One parsed log line, with its timestamp kept both as text and as an epoch number.
 */
package net.pelravo.agent.feature.responders.logs

data class LogEntry(
    val timestamp: String,
    val timestampEpoch: Long,
    val level: String,
    val thread: String,
    val logger: String,
    val message: String,
)
