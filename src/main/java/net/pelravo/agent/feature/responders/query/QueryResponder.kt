/*
 * Answers "query" messages by deciding whether the requested query may run, running it through the
 * database engine, and returning the result raw, encrypted, or posted to a relay. Approval comes
 * first: a GitHub token whose verified primary email is on the configured approver list approves
 * and records the query; otherwise the approval manager's stored status decides, and an unapproved
 * query is registered as requested. Encryption wraps a random ten-character seed with RSA and the
 * result with AES, picking the Delphi or default crypto engine by which key fields the request
 * carries. Failures in the token check are logged and fall through to stored status; relay
 * failures are logged and return a failed empty result.
 */
package net.pelravo.agent.feature.responders.query

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.gson.gson
import net.pelravo.agent.device.CryptoEngine
import net.pelravo.agent.device.DatabaseEngine
import net.pelravo.agent.device.QueryResult
import net.pelravo.agent.feature.responders.Responder
import net.pelravo.agent.model.TnpMessage
import net.pelravo.approval.ApprovalManager
import net.pelravo.model.ApprovalStatus
import net.pelravo.model.TurquoiseAgentConfig
import net.pelravo.util.gson
import net.pelravo.util.logger
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Named
import kotlin.random.asKotlinRandom

class QueryResponder @Inject constructor(
    private val dbEngine: DatabaseEngine,
    @Named("Delphi") private val delphiCryptoEngine: CryptoEngine,
    @Named("Default") private val defaultCryptoEngine: CryptoEngine,
    private val approvalManager: ApprovalManager,
    private val config: TurquoiseAgentConfig
) : Responder<QueryResponse> {
    override val eventName = "query"

    /**
     * One client serves both the GitHub email lookup and the relay post; gson content negotiation
     * lets the email list be decoded with body().
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            gson()
        }
    }

    /**
     * Returns null only when the message has no body; every refusal or relay failure instead
     * returns a RawQueryResponse holding QueryResult(false, emptyList()).
     */
    override suspend fun respond(message: TnpMessage): QueryResponse? {
        if (message.body == null) {
            return null
        }

        val queryRequest = gson.fromJson(message.body, QueryRequest::class.java)

        var approved = false
        try {
            // Without a token this block is skipped; any exception from the request, decoding or
            // approveQuery is caught below and leaves approved false, so stored status decides.
            queryRequest.githubToken?.let {
                val response = client.get("${config.githubApiAddress}/user/emails") {
                    headers {
                        append(HttpHeaders.Authorization, "Bearer $it")
                        append(HttpHeaders.Accept, "application/vnd.github.v3+json")
                    }
                }

                val emailsResponse: List<GithubEmailResponse> = response.body()
                // Only an address flagged both primary and verified counts; a primary but
                // unverified email gives null and no approval.
                val primaryEmail = emailsResponse.find { it.primary && it.verified }?.email
                if (primaryEmail != null && config.githubApproverList.contains(primaryEmail)) {
                    approved = true
                    approvalManager.approveQuery(queryRequest.query)
                }
            }
        } catch (e: Exception) {
            logger.error("Github token approval went wrong ${e.localizedMessage}")
        }

        if (!approved) {
            // Stored status is consulted only when the token path did not approve.
            val approvalStatusOfQuery = approvalManager.getApprovalStatus(queryRequest.query)

            approved = when {
                approvalStatusOfQuery == ApprovalStatus.APPROVED -> true
                else -> {
                    // Any status other than APPROVED records an approval request, and this happens
                    // again on every arrival of the same unapproved query.
                    approvalManager.approvalRequested(queryRequest.query)
                    false
                }
            }
        }

        // Not approved, return false
        if (!approved) {
            return QueryResponse.RawQueryResponse(QueryResult(false, emptyList()))
        }

        // Refuse to relay unencrypted results
        if (queryRequest.isRelayRequest() && !queryRequest.isEncryptionRequired()) {
            return QueryResponse.RawQueryResponse(QueryResult(false, emptyList()))
        }

        // The query runs only after the approval and relay checks pass, so refused requests never
        // reach the database.
        val queryResult = dbEngine.execute(queryRequest.getFormattedQuery(), queryRequest.getQueryParameters())

        if (!queryRequest.isRelayRequest()) {
            return when {
                queryRequest.isEncryptionRequired() -> {
                    QueryResponse.EncryptedQueryResponse(encryptQueryResult(queryRequest, queryResult))
                }
                else -> {
                    QueryResponse.RawQueryResponse(queryResult)
                }
            }
        }

        // Relay results are always encrypted, since the check above has already rejected relay
        // requests with no encryption mode.
        val encryptedResult = encryptQueryResult(queryRequest, queryResult)

        return try {
            // relay_url is non-null here because isRelayRequest held; the encrypted result is sent
            // as a JSON body with the relay key and signature as headers.
            val response = client.post(queryRequest.relay_url!!) {
                header("X-Relay-Key", queryRequest.relay_key)
                header("X-Relay-Signature", queryRequest.relay_signature)

                contentType(ContentType.Application.Json)
                setBody(encryptedResult)
            }

            if (response.status.isSuccess()) {
                // On success the caller receives only a location, not the data: relay URL U and
                // key K give "U/K".
                QueryResponse.RelayQueryResponse(RelayQueryResult("${queryRequest.relay_url}/${queryRequest.relay_key}"))
            } else {
                logger.error("Relay request failed with status ${response.status}")
                QueryResponse.RawQueryResponse(QueryResult(false, emptyList()))
            }
        } catch (e: Exception) {
            logger.error("Relay request failed: ${e.localizedMessage}")
            QueryResponse.RawQueryResponse(QueryResult(false, emptyList()))
        }
    }

    private fun encryptQueryResult(queryRequest: QueryRequest, queryResult: QueryResult): EncryptedQueryResult {
        val jsonSerializedQueryResult = gson.toJson(queryResult)

        // The pool holds 62 characters, and ten random picks from a SecureRandom-backed source
        // form the seed.
        val charPool = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        // Generate a random seed for AES encryption to avoid predicable encryption
        val secureRandom = SecureRandom().asKotlinRandom()
        val randomAESKeySeed = (1..10)
            .map { charPool.random(secureRandom) }
            .joinToString("")

        return when {
            // Delphi is tested first, so a request carrying exponent, modulus and rsaKey together
            // uses the Delphi engine.
            queryRequest.isDelphiEncryption() -> {
                // Encrypt the random seed using the Delphi apps provided public key
                val encryptedAESKeySeed = delphiCryptoEngine.encryptRSA(
                    randomAESKeySeed,
                    queryRequest.exponent + "~~~" + queryRequest.modulus
                )

                // Encrypt the query result with the Delphi engine using the random seed
                val encryptedJsonSerializedQueryResult = delphiCryptoEngine.encryptAES(
                    // Pad the input with 16 spaces
                    jsonSerializedQueryResult + "                ",
                    randomAESKeySeed
                )

                // Both branches return the AES ciphertext paired with the RSA-encrypted seed it
                // was made with.
                EncryptedQueryResult(encryptedJsonSerializedQueryResult, encryptedAESKeySeed)
            }
            queryRequest.isDefaultEncryption() -> {
                // Encrypt the random seed using the apps provided public key
                val encryptedAESKeySeed = defaultCryptoEngine.encryptRSA(
                    randomAESKeySeed,
                    queryRequest.rsaKey!!
                )

                // Encrypt the query result with the default engine using the random seed
                val encryptedJsonSerializedQueryResult = defaultCryptoEngine.encryptAES(
                    jsonSerializedQueryResult,
                    randomAESKeySeed
                )

                EncryptedQueryResult(encryptedJsonSerializedQueryResult, encryptedAESKeySeed)
            }
            else -> error("Undefined encryption requirement")
        }
    }

    companion object {
        /**
         * These extensions classify a request only by which nullable fields are set; a relay needs
         * all three relay fields.
         */
        fun QueryRequest.isRelayRequest() =
            relay_url != null && relay_key != null && relay_signature != null

        fun QueryRequest.isEncryptionRequired() = isDefaultEncryption() || isDelphiEncryption()

        /**
         * Delphi mode needs both exponent and modulus; with only one, the request falls to default
         * mode if rsaKey is set, or to no encryption otherwise.
         */
        fun QueryRequest.isDelphiEncryption() = exponent != null && modulus != null

        fun QueryRequest.isDefaultEncryption() = rsaKey != null
    }
}
