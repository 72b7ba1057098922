/*
 * Builds JWT-style tokens signed with a freshly generated 2048-bit RSA key. It checks that
 * isSignedLicenseTokenValid refuses them while licensePublicKey is null.
 */
package snr.keikopos.security

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull

class LicenseTokenTest {
    private val email = "toko@example.com"
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Expiry one hour ahead, in epoch seconds, so the token is not refused for being expired.
     */
    private val future = System.currentTimeMillis() / 1000 + 3600

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun token(
        claims: String = """{"email":"$email","exp":$future}""",
        alg: String = "RS256",
        key: PrivateKey = rsa.private,
        javaAlg: String = "SHA256withRSA",
        sign: (ByteArray) -> ByteArray = { it },
    ): String {
        // The signed input is the base64url header and claims joined by a dot. The signature,
        // after the sign transform, is appended the same way.
        val signingInput = b64("""{"alg":"$alg","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toByteArray())
        val signature = Signature.getInstance(javaAlg).run {
            initSign(key)
            update(signingInput.toByteArray())
            sign()
        }
        return signingInput + "." + b64(sign(signature))
    }

    @Test
    fun `the app holds no licence key, so every token is refused`() {
        assertNull(licensePublicKey)
        assertFalse(isSignedLicenseTokenValid(token(), email))
    }
}
