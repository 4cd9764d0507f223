package net.pelravo.agent.device

/**
 * Encrypts a query result for the app that asked for it; both methods give Base64 text.
 */
interface CryptoEngine {
    /**
     * The key format depends on the engine, Base64 X.509 or "exponent~~~modulus".
     */
    fun encryptRSA(text: String, key: String): String

    fun encryptAES(text: String, keySeed: String): String
}
