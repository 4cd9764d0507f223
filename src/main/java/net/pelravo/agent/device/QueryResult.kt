package net.pelravo.agent.device

/**
 * What a statement gave: its rows as column name to value, empty for a statement without rows.
 */
data class QueryResult(
    val success: Boolean,
    val results: List<Map<String, Any?>>,
)
