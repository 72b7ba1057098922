package snr.keikopos.import_data

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import java.util.TreeMap

/**
 * Reads from the Salesoft SQL Server through Microsoft's JDBC driver. The connection opens on the
 * first use and stays open until [close].
 */
open class SqlServerReader(private val cfg: SqlServerConfig) {
    private var connection: Connection? = null

    @Synchronized
    private fun connection(): Connection = connection?.takeUnless { it.isClosed }
        ?: DriverManager.getConnection("jdbc:sqlserver://${cfg.host}:${cfg.port}", Properties().apply {
            setProperty("databaseName", cfg.database)
            setProperty("user", cfg.user)
            setProperty("password", cfg.password)
            // Encryption is not forced, so older servers without TLS 1.2 still connect.
            setProperty("encrypt", "false")
            setProperty("trustServerCertificate", "true")
            // Login waits at most 10 seconds.
            setProperty("loginTimeout", "10")
        }).also { connection = it }

    /** "OK …" with the server's version when the database answers, otherwise the reason it did not. */
    fun testConnection(): String? = try {
        // Never throws: a failure comes back as the message text.
        val version = query("SELECT @@VERSION AS version").firstOrNull()?.get("version")?.toString()
        "OK - terhubung ke ${cfg.database} (${version?.lineSequence()?.firstOrNull()?.trim() ?: "SQL Server"})"
    } catch (e: Exception) {
        "Gagal terkoneksi: ${e.message}"
    }

    /** Every row of [sql], each as its column labels (case-insensitive) to the values. */
    @Synchronized
    open fun query(sql: String): List<Map<String, Any?>> =
        connection().createStatement().use { st ->
            st.executeQuery(sql).use { rs ->
                val meta = rs.metaData
                buildList {
                    while (rs.next()) {
                        // Case-insensitive, so "KODE" and "kode" find the same value.
                        val row = TreeMap<String, Any?>(String.CASE_INSENSITIVE_ORDER)
                        // Labels rather than column names, so the AS aliases become the keys.
                        for (i in 1..meta.columnCount) row[meta.getColumnLabel(i)] = rs.getObject(i)
                        add(row)
                    }
                }
            }
        }

    @Synchronized
    fun close() {
        // Errors on close are ignored. The field is cleared so the next query reconnects.
        runCatching { connection?.close() }
        connection = null
    }
}
