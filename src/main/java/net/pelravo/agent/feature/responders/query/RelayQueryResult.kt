/*
 * Result of the relay variant, holding only a URL string.
 */
package net.pelravo.agent.feature.responders.query

data class RelayQueryResult(
    val url: String,
)
