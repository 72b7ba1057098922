package snr.keikopos.stubserver

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDate
import java.util.UUID

@Serializable data class EmailRequest(val email: String = "")

@Serializable
data class RegisterRequest(
    val email: String = "",
    val password: String = "",
    val nama: String = "",
    val otpCode: String = "",
    val hakAksesKeys: List<String> = emptyList(),
    val type: String = "Small",
    val perusahaanNama: String = "",
    val slogan: String = "",
    val alamat: String = "",
    val tlp: String = "",
    val isPKP: Boolean = false,
)

@Serializable
data class PerusahaanRequest(
    val id: String = "",
    val nama: String = "",
    val slogan: String = "",
    val alamat: String = "",
    val tlp: String = "",
    val isPKP: Boolean = false,
    val email: String = "",
)

@Serializable data class ResetPasswordRequest(val email: String = "", val otp: String = "", val newPassword: String = "")
@Serializable data class LoginRequest(val email: String = "", val password: String = "")
@Serializable data class SubscriptionRequest(val userEmail: String = "", val newType: String = "", val newExpired: String = "")

@Serializable data class SimpleResponse(val success: Boolean, val message: String)

/** `licenseToken` is always null: this stand-in issues no licence. */
@Serializable
data class UserInfo(
    val uid: String,
    val type: String,
    val nama: String,
    val expired: String,
    val registered: String,
    val licenseToken: String? = null,
)

@Serializable data class UserResponse(val success: Boolean, val message: String, val user: UserInfo? = null)

@Serializable
data class LoginResponse(
    val success: Boolean,
    val message: String,
    val token: String? = null,
    val user: UserInfo? = null,
    val users: List<JsonObject> = emptyList(),
    val perusahaan: List<JsonObject> = emptyList(),
    val hakAkses: List<JsonObject> = emptyList(),
)

private const val OTP_VALID_MILLIS = 10 * 60 * 1000L

private fun Account.info() = UserInfo(uid, type, nama, expired, registered)

private suspend fun RoutingCall.fail(status: HttpStatusCode, message: String) =
    respond(status, SimpleResponse(false, message))

/** Consumes the OTP for [email] when [code] matches and has not expired. */
private fun Store.takeOtp(email: String, code: String): Boolean {
    val key = tenantKey(email)
    val (expected, until) = otps[key] ?: return false
    if (code.trim() != expected || System.currentTimeMillis() > until) return false
    otps.remove(key)
    return true
}

/** Sign-up, company, reset password, master login and subscription; all under ROOT_URL. */
fun Route.authRoutes(store: Store) = route("/api/auth") {
    post("/send-otp") {
        val req = call.receive<EmailRequest>()
        if (!req.email.contains("@")) return@post call.fail(HttpStatusCode.BadRequest, "Email tidak valid")
        val code = store.randomDigits(6)
        store.otps[store.tenantKey(req.email)] = code to System.currentTimeMillis() + OTP_VALID_MILLIS
        // Stand-in for the mail: the code goes to the server log.
        println("[OTP] ${req.email.trim()} -> $code (valid 10 minutes)")
        System.out.flush()
        call.respond(SimpleResponse(true, "OTP dikirim ke ${req.email.trim()}"))
    }

    post("/register") {
        val req = call.receive<RegisterRequest>()
        when {
            !req.email.contains("@") -> return@post call.fail(HttpStatusCode.BadRequest, "Email tidak valid")
            req.password.length < 6 -> return@post call.fail(HttpStatusCode.BadRequest, "Password minimal 6 karakter")
            store.account(req.email) != null -> return@post call.fail(HttpStatusCode.Conflict, "Email sudah terdaftar")
            !store.takeOtp(req.email, req.otpCode) -> return@post call.fail(HttpStatusCode.BadRequest, "Kode OTP salah atau kedaluwarsa")
        }
        val salt = store.randomHex(16)
        val today = LocalDate.now()
        val account = Account(
            email = req.email.trim(), uid = UUID.randomUUID().toString(),
            passwordHash = store.hashPassword(req.password, salt), salt = salt,
            nama = req.nama, type = req.type, expired = today.plusDays(30).toString(), registered = today.toString(),
            perusahaanNama = req.perusahaanNama, slogan = req.slogan, alamat = req.alamat, tlp = req.tlp,
            isPKP = req.isPKP, hakAksesKeys = req.hakAksesKeys,
        )
        store.write(req.email) { it.account = account }
        call.respond(UserResponse(true, "Registrasi berhasil", account.info()))
    }

    post("/perusahaan") {
        val req = call.receive<PerusahaanRequest>()
        if (req.id.isBlank() || req.nama.isBlank()) return@post call.fail(HttpStatusCode.BadRequest, "id dan nama harus diisi")
        if (store.account(req.email) == null) return@post call.fail(HttpStatusCode.NotFound, "Tenant tidak ditemukan")
        val row = JsonObject(
            mapOf(
                "id" to JsonPrimitive(req.id), "naPer" to JsonPrimitive(req.nama), "slogan" to JsonPrimitive(req.slogan),
                "alamat" to JsonPrimitive(req.alamat), "tlp" to JsonPrimitive(req.tlp), "npwp" to JsonPrimitive(""),
                "isPKP" to JsonPrimitive(req.isPKP), "email" to JsonPrimitive(req.email.trim()),
            )
        )
        store.write(req.email) { it.upsertRows(store, "perusahaan", "id", listOf(row)) }
        call.respond(SimpleResponse(true, "Perusahaan tersimpan"))
    }

    post("/reset-password") {
        val req = call.receive<ResetPasswordRequest>()
        val account = store.account(req.email) ?: return@post call.fail(HttpStatusCode.NotFound, "Email tidak terdaftar")
        if (req.newPassword.length < 6) return@post call.fail(HttpStatusCode.BadRequest, "Password minimal 6 karakter")
        if (!store.takeOtp(req.email, req.otp)) return@post call.fail(HttpStatusCode.BadRequest, "Kode OTP salah atau kedaluwarsa")
        val salt = store.randomHex(16)
        store.write(req.email) { it.account = account.copy(passwordHash = store.hashPassword(req.newPassword, salt), salt = salt) }
        call.respond(SimpleResponse(true, "Password berhasil diubah"))
    }

    post("/login") {
        val req = call.receive<LoginRequest>()
        val account = store.account(req.email)
        if (account == null || store.hashPassword(req.password, account.salt) != account.passwordHash) {
            return@post call.respond(HttpStatusCode.Unauthorized, LoginResponse(false, "Email atau password salah."))
        }
        val token = store.randomHex(32)
        store.sessions[token] = store.tenantKey(req.email)
        val response = store.read(req.email) { data ->
            LoginResponse(
                success = true,
                message = "Login berhasil. Server ini tidak menerbitkan lisensi.",
                token = token,
                user = account.info(),
                users = data.rowsSince("users", -1),
                perusahaan = data.rowsSince("perusahaan", -1),
                hakAkses = data.rowsSince("hak_akses", -1),
            )
        }
        call.respond(response)
    }

    post("/subscription") {
        val req = call.receive<SubscriptionRequest>()
        val account = store.account(req.userEmail) ?: return@post call.fail(HttpStatusCode.NotFound, "Tenant tidak ditemukan")
        if (req.newType.isBlank()) return@post call.fail(HttpStatusCode.BadRequest, "newType harus diisi")
        val updated = account.copy(type = req.newType, expired = req.newExpired.ifBlank { account.expired })
        store.write(req.userEmail) { it.account = updated }
        call.respond(UserResponse(true, "Langganan diperbarui", updated.info()))
    }
}
