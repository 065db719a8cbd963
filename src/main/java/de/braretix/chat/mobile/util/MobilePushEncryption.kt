package de.braretix.chat.mobile.util

import de.braretix.chat.mobile.model.MobilePushNotification.ApnsEncryptedContent
import org.bouncycastle.crypto.hpke.HPKE
import java.util.Base64

/**
 * Encrypts the content of iOS push notifications for the device of the push token.
 *
 * The token's public key is the base64 of a raw 32-byte X25519 public key. The content is sealed with HPKE
 * (RFC 9180, base mode) in the suite DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, ChaCha20-Poly1305 (CryptoKit's
 * `HPKE.Ciphersuite.Curve25519_SHA256_ChachaPoly`) with [INFO] and no associated data. One context per notification
 * seals title, subtitle (if any) and body in that order; ciphertexts and the encapsulated key are base64.
 */
class MobilePushEncryption {

    fun encrypt(publicKey: String, title: String, subtitle: String?, body: String): ApnsEncryptedContent {
        val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305)
        val context = hpke.setupBaseS(hpke.deserializePublicKey(BASE64_DECODER.decode(publicKey)), INFO)
        fun seal(text: String) = BASE64_ENCODER.encodeToString(context.seal(ByteArray(0), text.toByteArray()))
        return ApnsEncryptedContent(
            title = seal(title),
            subtitle = subtitle?.let(::seal),
            body = seal(body),
            encapsulatedKey = BASE64_ENCODER.encodeToString(context.encapsulation),
        )
    }

    companion object {
        val INFO = "chat push notification".toByteArray()
        private val BASE64_DECODER = Base64.getDecoder()
        private val BASE64_ENCODER = Base64.getEncoder()
    }
}

val mobilePushEncryption = MobilePushEncryption()
