package snr.keikopos.services

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.AuthUser

/** Master account changes made from inside the app (the subscription on the company screen). */
class AuthService(private val authRepository: AuthRepository = RepositoryHelper.getSwitcher().authRepository) {
    /**
     * Sends the tenant's new subscription [newType] and expiry [newExpired] (blank keeps the old one)
     * to the server; the updated account. Throws when the server refuses or is not reachable
     * (STAND_ALONE included).
     */
    suspend fun updateSubscription(userEmail: String, newType: String, newExpired: String): AuthUser? {
        val reply = authRepository.updateSubscription(userEmail, newType, newExpired)
        // A refusal becomes an exception with the server's message, or a fallback text when it
        // gave none. A success may still return a null user.
        if (!reply.success) error(reply.message ?: "Gagal memperbarui langganan")
        return reply.user
    }
}
