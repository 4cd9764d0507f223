package net.pelravo.agent.device

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.RSAPublicKeySpec

/**
 * For the Delphi apps: the RSA key is "exponent~~~modulus" in decimal, and AES runs without
 * padding over the whole 16-byte blocks of the text, which the caller pads with spaces.
 */
class DelphiCryptoEngine : DefaultCryptoEngine() {

    override fun publicKey(key: String): PublicKey {
        // Anything after a second "~~~" is ignored; with no "~~~" at all this throws.
        val (exponent, modulus) = key.split("~~~")
        // RSAPublicKeySpec takes the modulus first, the reverse of the string's order.
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(modulus), BigInteger(exponent)))
    }

    override fun encryptAES(text: String, keySeed: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Text is cut to whole 16-byte blocks: 37 bytes keep 32.
        return encryptAES(bytes.copyOf(bytes.size / 16 * 16), keySeed, "AES/CBC/NoPadding")
    }
}
