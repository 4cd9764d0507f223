/*
 * Provides the two encryptions behind CryptoEngine through overridable steps. publicKey decides
 * how the key text is parsed, and the protected encryptAES takes the transformation;
 * DelphiCryptoEngine overrides both to use another key format and no padding. Every call builds a
 * fresh Cipher.
 */
package net.pelravo.agent.device

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * RSA/ECB/PKCS1Padding with a Base64 X.509 public key; AES-256/CBC/PKCS5Padding whose key is the
 * SHA-256 of the UTF-8 seed, with a random IV put before the cipher text.
 */
open class DefaultCryptoEngine : CryptoEngine {

    override fun encryptRSA(text: String, key: String): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        // PKCS#1 padding limits the text to the key size minus 11 bytes, so a 2048-bit key takes
        // at most 245 bytes of UTF-8.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(key))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    override fun encryptAES(text: String, keySeed: String): String =
        encryptAES(text.toByteArray(Charsets.UTF_8), keySeed, "AES/CBC/PKCS5Padding")

    protected open fun publicKey(key: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))

    protected fun encryptAES(bytes: ByteArray, keySeed: String, transformation: String): String {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the seed.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keySeed.toByteArray(Charsets.UTF_8)), "AES")
        // A new random 16-byte IV on every call makes the same text encrypt differently each time.
        // The reader takes the first 16 decoded bytes as the IV.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        // For example, 20 bytes of text pad to 32 bytes of cipher text, and with the IV make 48
        // bytes, which is 64 Base64 characters.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(bytes))
    }
}
