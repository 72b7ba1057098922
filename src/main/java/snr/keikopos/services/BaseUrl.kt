package snr.keikopos.services

import io.ktor.http.encodeURLPath

import snr.keikopos.data.SessionManager

/**
 * Penyedia base URL server: ROOT_URL (root domain tanpa path email)
 * dan BASE_URL (dengan path email tenant).
 */
object BaseUrl {
    const val DEFAULT_URL = "https://pos-server.example"

    val ROOT_URL: String
        get() {
            val session = SessionManager.instance
            return try {
                // Any exception while reading the session falls back to DEFAULT_URL, so this
                // getter never throws.
                when (session.operationMode) {
                    "LOCAL_LAN" -> {
                        val ip = session.localServerIp
                        if (ip.isBlank()) DEFAULT_URL else "http://$ip:8080"
                    }
                    "CLOUD_VPS" -> DEFAULT_URL
                    else -> DEFAULT_URL
                }
            } catch (e: Exception) { DEFAULT_URL }
        }

    // URL tenant (root + email) sebagai base untuk API calls
    val BASE_URL: String
        get() = tenantUrl(SessionManager.instance.muEmail)

    private fun tenantUrl(email: String?): String {
        val root = ROOT_URL
        // STAND_ALONE or a blank email gives the bare root; otherwise the email becomes one
        // encoded path segment after the root.
        return if (!email.isNullOrBlank() && SessionManager.instance.operationMode != "STAND_ALONE") {
            // URL-encode email sebagai segmen path
            "$root/${email.encodeURLPath()}"
        } else {
            root
        }
    }
}
