/*
 * Immutable value pairing a log filename with a console flag, compared by value.
 */
package net.pelravo.model

data class LogConfig(val filename: String, val console: Boolean)
