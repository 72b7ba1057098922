package snr.keikopos.security

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Classpath resource holding the app's licence public key (PEM "PUBLIC KEY", X.509). The build
 * ships none, so no token is accepted.
 */
internal const val LICENSE_PUBLIC_KEY_RESOURCE = "/security/license-public-key.pem"

/** The licence public key from [LICENSE_PUBLIC_KEY_RESOURCE], or null when there is none or it can't be read. */
internal val licensePublicKey: PublicKey? by lazy {
    val pem = object {}.javaClass.getResourceAsStream(LICENSE_PUBLIC_KEY_RESOURCE)?.use { it.readBytes().decodeToString() }
        ?: return@lazy null
    // A malformed PEM or a key that isn't RSA gives null, so every token is refused rather than
    // the app failing.
    runCatching { parsePublicKeyPem(pem) }.getOrNull()
}

/**
 * True when [token] is a JWT (JWS compact form) signed with the app's licence key, for [email]:
 * the signature verifies, the `email` claim matches (ignoring case) and an `exp` claim, if any,
 * lies ahead. Without the key every token is refused.
 */
fun isSignedLicenseTokenValid(token: String, email: String): Boolean =
    isSignedLicenseTokenValid(token, email, licensePublicKey)

/** The check of [isSignedLicenseTokenValid] against [key]; null refuses everything. */
internal fun isSignedLicenseTokenValid(
    token: String,
    email: String,
    key: PublicKey?,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
): Boolean {
    if (key == null || email.isBlank()) return false
    // A JWS compact token has exactly three non-empty dot-separated parts. A token with an empty
    // signature is refused here.
    val parts = token.trim().split('.')
    if (parts.size != 3 || parts.any { it.isEmpty() }) return false
    // Bad Base64, bad JSON or a crypto error anywhere refuses the token instead of throwing.
    return runCatching {
        val header = decodeJsonPart(parts[0])
        val claims = decodeJsonPart(parts[1])
        // The alg comes from the token itself, but only RS256/384/512 pass verifySignature, so
        // "none" or an HMAC alg is refused.
        val alg = (header["alg"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return false
        val signature = base64Url(parts[2])
        // The signature covers the header and payload exactly as received, not JSON re-encoded
        // after parsing.
        val signedBytes = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        if (!verifySignature(alg, key, signedBytes, signature)) return false

        // The claims count only after the signature has checked out.
        val tokenEmail = (claims["email"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return false
        if (!tokenEmail.trim().equals(email.trim(), ignoreCase = true)) return false
        val exp = claims["exp"]
        if (exp != null) {
            // An exp that isn't a whole number refuses the token. An exp equal to now counts as
            // expired.
            val expSeconds = (exp as? JsonPrimitive)?.longOrNull ?: return false
            if (expSeconds <= nowEpochSeconds) return false
        }
        true
    }.getOrDefault(false)
}

/** Verifies a JWS signature for the RSA algorithms (RS256/384/512); any other is refused. */
private fun verifySignature(alg: String, key: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
    val javaAlg = when (alg) {
        "RS256" -> "SHA256withRSA"
        "RS384" -> "SHA384withRSA"
        "RS512" -> "SHA512withRSA"
        else -> return false
    }
    // A key of any other type is refused before Signature is set up.
    if (key !is RSAPublicKey) return false
    return Signature.getInstance(javaAlg).run {
        initVerify(key)
        update(data)
        verify(signature)
    }
}

/**
 * JWS parts are unpadded base64url. Stray padding is dropped, and the decoder accepts input
 * without it.
 */
private fun base64Url(part: String): ByteArray = Base64.getUrlDecoder().decode(part.trimEnd('='))

private fun decodeJsonPart(part: String): JsonObject =
    Json.parseToJsonElement(base64Url(part).decodeToString()).jsonObject

/** Reads a PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo) holding an RSA key. */
internal fun parsePublicKeyPem(pem: String): PublicKey {
    // The header and footer lines are dropped first, because their letters would otherwise decode
    // as key bytes. The MIME decoder skips the line breaks.
    val der = Base64.getMimeDecoder().decode(
        pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("")
    )
    val spec = X509EncodedKeySpec(der)
    return KeyFactory.getInstance("RSA").generatePublic(spec)
}
