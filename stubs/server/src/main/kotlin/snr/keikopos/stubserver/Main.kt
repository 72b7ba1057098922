/*
 * STAND-IN for the KeikoPOS product backend, written for local runs and tests only.
 * It is not the product's server: it keeps tenants, users, OTP codes, synced rows and PPOB
 * transactions in memory and in one JSON file per tenant, prints OTP codes to its log instead of
 * mailing them, and never issues a licence token. Routes: see stubs/server/README.md.
 */
package snr.keikopos.stubserver

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import java.io.File

/** Settings: a system property wins over the environment variable, then the default. */
object Settings {
    private fun setting(property: String, env: String): String? =
        System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }

    val port: Int = setting("keikopos.server.port", "KEIKOPOS_SERVER_PORT")?.toIntOrNull() ?: 8080
    val dataDir: File = File(
        setting("keikopos.server.data", "KEIKOPOS_SERVER_DATA")
            ?: (System.getProperty("user.home") + File.separator + ".keikopos-server")
    )
}

val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
    explicitNulls = true
    prettyPrint = false
}

fun main() {
    val store = Store(Settings.dataDir)
    println("[server] KeikoPOS server stand-in on http://127.0.0.1:${Settings.port}, data in ${Settings.dataDir.absolutePath}")
    embeddedServer(CIO, host = "127.0.0.1", port = Settings.port) { module(store) }.start(wait = true)
}

fun Application.module(store: Store) {
    install(ContentNegotiation) { json(json) }
    routing {
        get("/") { call.respondText("KeikoPOS server stand-in") }
        authRoutes(store)
        tenantDataRoutes(store)
        ppobRoutes(store)
    }
}
