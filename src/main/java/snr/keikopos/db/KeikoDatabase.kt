package snr.keikopos.db

import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.BarangMultiPriceDao
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.db.dao.JenisDao
import snr.keikopos.db.dao.JualDao
import snr.keikopos.db.dao.LokasiDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.SupplierDao
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.dao.UsersDao
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * The local SQLite database: one JDBC connection to [file], with the schema from
 * `db/schema.sql` applied when it opens. All statements share the connection one at a time.
 */
class KeikoDatabase(val file: File) {
    /**
     * Parent folders are created first, because SQLite creates the file but not its folders.
     */
    val connection: Connection = run {
        file.absoluteFile.parentFile?.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:${file.path}")
    }

    init {
        // The schema must be on the classpath, or opening the database throws.
        val schema = KeikoDatabase::class.java.getResourceAsStream("/db/schema.sql")
            ?.bufferedReader()?.use { it.readText() }
            ?: error("db/schema.sql not found")
        connection.createStatement().use { st ->
            st.execute("PRAGMA foreign_keys = OFF")
            // Only whole comment lines are removed before splitting on ';'. The schema may hold
            // ';' only at statement ends, and every statement runs on each open, so each must be
            // repeatable.
            schema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                .split(';').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { st.execute(it) }
            // A file made before these tables had a delete flag, or held sales their line discounts and PPN,
            // gets the columns; where one exists, ALTER fails.
            listOf("jenis", "lokasi", "barang_multi_price", "customer", "supplier", "edc", "biaya", "hak_akses")
                .forEach { runCatching { st.execute("ALTER TABLE $it ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0") } }
            listOf("disc_item", "ppn").forEach { runCatching { st.execute("ALTER TABLE jual_pending ADD COLUMN $it REAL") } }
        }
    }

    /**
     * Each DAO is built on first use and then reused for this database.
     */
    private val jenisDao by lazy { JenisDao(this) }
    private val lokasiDao by lazy { LokasiDao(this) }
    private val barangDao by lazy { BarangDao(this) }
    private val barangMultiPriceDao by lazy { BarangMultiPriceDao(this) }
    private val customerDao by lazy { CustomerDao(this) }
    private val supplierDao by lazy { SupplierDao(this) }
    private val stockDao by lazy { StockDao(this) }
    private val jualDao by lazy { JualDao(this) }
    private val userDao by lazy { UserDao(this) }
    private val usersDao by lazy { UsersDao(this) }
    private val hakAksesDao by lazy { HakAksesDao(this) }
    private val perusahaanDao by lazy { PerusahaanDao(this) }

    fun jenisDao() = jenisDao
    fun lokasiDao() = lokasiDao
    fun barangDao() = barangDao
    fun barangMultiPriceDao() = barangMultiPriceDao
    fun customerDao() = customerDao
    fun supplierDao() = supplierDao
    fun stockDao() = stockDao
    fun jualDao() = jualDao
    fun userDao() = userDao
    fun usersDao() = usersDao
    fun hakAksesDao() = hakAksesDao
    fun perusahaanDao() = perusahaanDao

    /** Runs [sql] with [args] bound in order and maps every row. */
    fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> = synchronized(connection) {
        connection.prepareStatement(sql).use { ps ->
            bind(ps, args)
            // Every row is mapped into the list before the lock is released.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
        }
    }

    /** Runs an INSERT/UPDATE/DELETE with [args] bound in order; returns the changed row count. */
    fun execute(sql: String, vararg args: Any?): Int = synchronized(connection) {
        connection.prepareStatement(sql).use { ps ->
            bind(ps, args)
            ps.executeUpdate()
        }
    }

    /** Runs [block] in one transaction: all of its changes are kept, or none when it throws. */
    fun <T> transaction(block: () -> T): T = synchronized(connection) {
        // Inside an open transaction the block joins it. An exception it throws, if it propagates,
        // rolls back the outer work too.
        if (!connection.autoCommit) return block()
        connection.autoCommit = false
        try {
            block().also { connection.commit() }
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            // Auto-commit is restored after commit or rollback, so later execute calls commit on
            // their own.
            connection.autoCommit = true
        }
    }

    /**
     * Parameters are 1-based. Booleans are bound as 1 or 0, because SQLite stores them as
     * integers.
     */
    private fun bind(ps: PreparedStatement, args: Array<out Any?>) {
        args.forEachIndexed { i, v ->
            when (v) {
                is Boolean -> ps.setInt(i + 1, if (v) 1 else 0)
                else -> ps.setObject(i + 1, v)
            }
        }
    }
}
