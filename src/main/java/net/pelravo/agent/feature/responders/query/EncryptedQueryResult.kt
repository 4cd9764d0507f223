package net.pelravo.agent.feature.responders.query

/**
 * result is the AES-encrypted JSON of the QueryResult; seed is the RSA-encrypted seed of its key.
 */
data class EncryptedQueryResult(
    val result: String,
    val seed: String,
)
