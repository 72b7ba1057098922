package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel

/** The master account as the server returns it; [licenseToken] is the signed licence JWT. */
@Serializable
data class AuthUser(
    val uid: String = "",
    val type: String? = null,
    val nama: String? = null,
    val expired: String? = null,
    val registered: String? = null,
    val licenseToken: String? = null
)

/** Answer of the OTP, sign-up, company and reset-password calls. */
data class AuthResponse(
    val success: Boolean,
    val message: String?,
    val user: AuthUser? = null
)

/** Answer of the master login: the account and the tenant's users, company and access levels. */
data class BootstrapResponse(
    val success: Boolean,
    val message: String?,
    val token: String? = null,
    val user: AuthUser? = null,
    val users: List<UsersModel> = emptyList(),
    val perusahaan: List<PerusahaanEntity> = emptyList(),
    val hakAkses: List<HakAksesModel> = emptyList()
)

/**
 * Shown to the user whenever a server call is skipped in STAND_ALONE.
 */
private const val OFFLINE_MESSAGE = "Mode STAND_ALONE tidak terhubung ke server. Ubah mode koneksi di Pengaturan."

/**
 * Master account calls on the server root (`ROOT_URL/api/auth/...`). In STAND_ALONE nothing is
 * sent: every call answers `success = false` with a message. A network failure throws.
 */
class AuthRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {

    suspend fun loginMaster(email: String, password: String): BootstrapResponse {
        // Checked first, so nothing, the password included, leaves the device in STAND_ALONE.
        if (!ctx.isOnline) return BootstrapResponse(false, OFFLINE_MESSAGE)
        val reply = ctx.postJson("${ctx.root}/api/auth/login", buildJsonObject {
            put("email", email)
            put("password", password)
        })
        // Without a reply body only the server's message is kept, and success is false whatever
        // the reply said.
        val body = reply.body ?: return BootstrapResponse(false, reply.message)
        // A missing or non-array field gives an empty list. An element that isn't a JSON object
        // throws.
        fun rows(name: String) = (body[name] as? JsonArray).orEmpty().map { it.jsonObject }
        // success is taken from the reply as is. The token and lists are read even for a failed
        // login, and a token that isn't a JSON string counts as absent.
        return BootstrapResponse(
            success = reply.success,
            message = reply.message,
            token = (body["token"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            user = (body["user"] as? JsonObject)?.decodeAs<AuthUser>(),
            users = rows("users").map { it.decodeAs<UsersModel>() },
            perusahaan = rows("perusahaan").map { it.decodeAs<PerusahaanEntity>() },
            hakAkses = rows("hakAkses").map { it.decodeAs<HakAksesModel>() }
        )
    }

    /** Asks the server to send a one-time code to [email] (sign-up and reset password). */
    suspend fun sendOtp(email: String): AuthResponse =
        call("send-otp", buildJsonObject { put("email", email) })

    suspend fun registerWithOtp(
        email: String, password: String, nama: String, otpCode: String, hakAksesKeys: List<String>,
        type: String, perusahaanNama: String, slogan: String, alamat: String, tlp: String, isPKP: Boolean
    ): AuthResponse = call("register", buildJsonObject {
        put("email", email)
        put("password", password)
        put("nama", nama)
        put("otpCode", otpCode)
        // Sent as a JSON array of strings.
        put("hakAksesKeys", JsonArray(hakAksesKeys.map(::JsonPrimitive)))
        put("type", type)
        put("perusahaanNama", perusahaanNama)
        put("slogan", slogan)
        put("alamat", alamat)
        put("tlp", tlp)
        put("isPKP", isPKP)
    })

    suspend fun createPerusahaan(
        id: String, nama: String, slogan: String, alamat: String, tlp: String, isPKP: Boolean, email: String
    ): AuthResponse = call("perusahaan", buildJsonObject {
        put("id", id)
        put("nama", nama)
        put("slogan", slogan)
        put("alamat", alamat)
        put("tlp", tlp)
        put("isPKP", isPKP)
        put("email", email)
    })

    /** Sets the tenant's subscription type and expiry; a blank [newExpired] keeps the old one. */
    suspend fun updateSubscription(userEmail: String, newType: String, newExpired: String): AuthResponse =
        call("subscription", buildJsonObject {
            put("userEmail", userEmail)
            put("newType", newType)
            put("newExpired", newExpired)
        })

    /** Sets a new password with the code from [sendOtp]. */
    suspend fun resetPassword(email: String, otp: String, newPassword: String): AuthResponse =
        call("reset-password", buildJsonObject {
            put("email", email)
            put("otp", otp)
            put("newPassword", newPassword)
        })

    /**
     * A local user (kasir) sign-in against this device's `users` table: the active user with this
     * name and password and the access level their `level` names; null when none matches. Nothing
     * is sent to the server.
     */
    suspend fun loginLocalUser(userName: String, password: String): Pair<UsersModel, HakAksesModel?>? {
        // There is no isOnline check here, so a local sign-in works the same in STAND_ALONE.
        val users = UserRepository(ctx)
        val user = users.validateUser(userName, password) ?: return null
        // The access level may be null, and the user still signs in.
        return user to withContext(Dispatchers.IO) { users.hakAksesOf(user.level) }
    }

    private suspend fun call(path: String, body: JsonObject): AuthResponse {
        // Every call but login goes through here, so they are all skipped alike in STAND_ALONE.
        if (!ctx.isOnline) return AuthResponse(false, OFFLINE_MESSAGE)
        val reply = ctx.postJson("${ctx.root}/api/auth/$path", body)
        // The user is set only when the body holds a user object. Otherwise it is null, whatever
        // success says.
        return AuthResponse(reply.success, reply.message, (reply.body?.get("user") as? JsonObject)?.decodeAs<AuthUser>())
    }
}
