package snr.keikopos.import_data

/** Where the Salesoft database is: a SQL Server on [host]:[port], database [database]. */
data class SqlServerConfig(
    val host: String,
    val port: Int = 1433,
    val database: String,
    val user: String,
    val password: String
)
