/*
 * Filters for a logs query, each optional and null by default; the request also extends
 * UuidObject.
 */
package net.pelravo.agent.feature.responders.logs

import net.pelravo.agent.feature.responders.UuidObject

data class LogsRequest(
    val cursor: String? = null,
    val level: String? = null,
    val from: Long? = null,
    val to: Long? = null,
    val keyword: String? = null,
) : UuidObject()
