package net.pelravo.agent.feature.responders.query

import net.pelravo.agent.feature.responders.UuidObject

data class QueryRequest(
    val query: String,
    val variables: Map<String, String>,
    val exponent: String? = null,
    val modulus: String? = null,
    val rsaKey: String? = null,
    val githubToken: String? = null,
    val relay_key: String? = null,
    val relay_signature: String? = null,
    val relay_url: String? = null
) : UuidObject() {
    // Replaces each "{key}" placeholder in the query with the matching variable value
    fun getFormattedQuery(): String {
        // Replacements apply in map order and each acts on the previous result, so a value
        // containing another "{key}" may itself be replaced; keys missing from the query are
        // ignored.
        return variables.entries.fold(query) { query, (key, value) ->
            query.replace("{$key}", value)
        }
    }
}
