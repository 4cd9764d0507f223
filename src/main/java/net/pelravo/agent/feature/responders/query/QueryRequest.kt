package net.pelravo.agent.feature.responders.query

import net.pelravo.agent.feature.responders.UuidObject

data class QueryRequest(
    val query: String,
    val variables: Map<String, String>?,
    val exponent: String? = null,
    val modulus: String? = null,
    val rsaKey: String? = null,
    val githubToken: String? = null,
    val relay_key: String? = null,
    val relay_signature: String? = null,
    val relay_url: String? = null
) : UuidObject() {
    // Replaces each "{key}" or "'{key}'" placeholder that has a variable with a "?" parameter;
    // getQueryParameters gives their values in the same order. Placeholders with no variable stay.
    fun getFormattedQuery(): String =
        PLACEHOLDER.replace(query) { if (variables.orEmpty().containsKey(it.groupValues[2])) "?" else it.value }

    fun getQueryParameters(): List<String> =
        PLACEHOLDER.findAll(query).mapNotNull { variables.orEmpty()[it.groupValues[2]] }.toList()

    companion object {
        private val PLACEHOLDER = Regex("""('?)\{([^{}]+)}\1""")
    }
}
