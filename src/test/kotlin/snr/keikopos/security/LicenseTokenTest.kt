package snr.keikopos.security

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LicenseTokenTest {
    private val email = "toko@example.com"
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val future = System.currentTimeMillis() / 1000 + 3600

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun token(
        claims: String = """{"email":"$email","exp":$future}""",
        alg: String = "RS256",
        key: PrivateKey = rsa.private,
        javaAlg: String = "SHA256withRSA",
        sign: (ByteArray) -> ByteArray = { it },
    ): String {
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

    @Test
    fun `a token verifies only with the key it was signed with, for its email, before it expires`() {
        val key = rsa.public
        assertTrue(isSignedLicenseTokenValid(token(), email, key))
        assertTrue(isSignedLicenseTokenValid(token(), "TOKO@example.com ", key))
        assertTrue(isSignedLicenseTokenValid(token(claims = """{"email":"$email"}"""), email, key))

        assertFalse(isSignedLicenseTokenValid(token(), "lain@example.com", key))
        assertFalse(isSignedLicenseTokenValid(token(), email, KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public))
        assertFalse(isSignedLicenseTokenValid(token(claims = """{"email":"$email","exp":1}"""), email, key))
        assertFalse(isSignedLicenseTokenValid(token(claims = """{"sub":"$email"}"""), email, key))

        val (header, _, signature) = token().split('.')
        val forged = b64("""{"email":"$email","exp":${future + 1}}""".toByteArray())
        assertFalse(isSignedLicenseTokenValid("$header.$forged.$signature", email, key))
        assertFalse(isSignedLicenseTokenValid("not-a-token", email, key))
        assertFalse(isSignedLicenseTokenValid(token(alg = "none"), email, key))
        assertFalse(isSignedLicenseTokenValid(token(alg = "HS256"), email, key))
    }

    @Test
    fun `ES256 tokens carry r and s side by side`() {
        val ec = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val es256 = token(alg = "ES256", key = ec.private, javaAlg = "SHA256withECDSA", sign = ::derToJose)
        assertTrue(isSignedLicenseTokenValid(es256, email, ec.public))
        assertFalse(isSignedLicenseTokenValid(es256, email, rsa.public))
    }

    /** DER ECDSA signature (SEQUENCE of two INTEGERs) to the JWS form: r and s as 32 bytes each. */
    private fun derToJose(der: ByteArray): ByteArray {
        var i = 2 + if (der[1].toInt() and 0x80 != 0) der[1].toInt() and 0x7f else 0
        fun next(): ByteArray {
            val len = der[i + 1].toInt()
            val v = der.copyOfRange(i + 2, i + 2 + len)
            i += 2 + len
            return v.dropWhile { it == 0.toByte() }.toByteArray().let { ByteArray(32 - it.size) + it }
        }
        return next() + next()
    }
}
