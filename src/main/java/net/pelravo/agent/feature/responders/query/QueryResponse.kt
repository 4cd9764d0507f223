/*
 * Three sealed variants wrap a query reply, and each narrows result from Any to its own type, so a
 * when over QueryResponse covers every case.
 */
package net.pelravo.agent.feature.responders.query

import net.pelravo.agent.device.QueryResult
import net.pelravo.agent.feature.responders.UuidObject

sealed class QueryResponse : UuidObject() {
    abstract val result: Any

    data class RawQueryResponse(
        override val result: QueryResult,
    ) : QueryResponse()

    data class EncryptedQueryResponse(
        override val result: EncryptedQueryResult,
    ) : QueryResponse()

    data class RelayQueryResponse(
        override val result: RelayQueryResult,
    ) : QueryResponse()
}
