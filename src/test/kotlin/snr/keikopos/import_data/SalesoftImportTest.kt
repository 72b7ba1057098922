/*
 * Tests importing Salesoft tables into the local database without a SQL Server. A reader subclass
 * answers each known query with canned rows shaped as a driver would return them. runAll reads
 * jenis first, reports each step through its callback and returns the row counts. Every table is
 * then read back to check trimming, number conversion and defaults for missing values. The mapper
 * test covers numbers given as text and active flags, and the last test points a real reader at a
 * closed port.
 */
package snr.keikopos.import_data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity
import java.io.File
import java.math.BigDecimal
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SalesoftImportTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lazy so the TempDir field is set before the database file is created in it.
     */
    private val db by lazy { KeikoDatabase(File(dir, "keikopos.db")) }

    @AfterEach
    fun close() = db.connection.close()

    /** Salesoft rows as SQL Server would give them: padded text, BigDecimal and Int numbers. */
    private val rows = mapOf(
        SalesoftMapper.QUERY_JENIS to listOf(mapOf("kode" to "MKN  ", "nama" to "Makanan")),
        SalesoftMapper.QUERY_LOKASI to listOf(mapOf("kode" to "TK", "nama" to "Toko"), mapOf("kode" to "GD", "nama" to null)),
        SalesoftMapper.QUERY_BARANG to listOf(
            mapOf("kode" to "B1", "nama" to "Gula 1kg", "kode_jenis" to "MKN", "supplier" to "S1", "satuan" to "PCS",
                "hpp" to BigDecimal("12000.00"), "harga" to BigDecimal("14500"), "harga_grosir" to null,
                "harga_special" to 14000, "stok_min" to 5, "status" to 0)
        ),
        SalesoftMapper.QUERY_BARANG_MULTI_HARGA to listOf(
            mapOf("kode_barang" to "B1", "satuan" to "DUS", "qty" to 12, "harga_gab" to BigDecimal("168000"), "barcode" to "899")
        ),
        SalesoftMapper.QUERY_CUSTOMER to listOf(mapOf("kode" to "C1", "nama" to "Budi", "alamat" to null, "telepon" to "0812", "saldo" to "2500.5")),
        SalesoftMapper.QUERY_SUPPLIER to listOf(mapOf("kode" to "S1", "nama" to "PT Sumber", "saldo" to BigDecimal("100"))),
        SalesoftMapper.QUERY_STOCK to listOf(mapOf("kode" to "B1", "lokasi" to "TK", "stok" to BigDecimal("7.5")))
    )

    private val reader = object : SqlServerReader(SqlServerConfig("127.0.0.1", 1, "x", "u", "p")) {
        // getValue throws for any query not in the map, so an unexpected query fails the import.
        override fun query(sql: String) = rows.getValue(sql)
    }

    @Test
    fun `runAll maps every Salesoft table into the local database`() = runBlocking {
        val steps = mutableListOf<String>()
        val result = DataImporter(db).runAll(reader) { steps += it.step }
        // The seven counts match one row per table, except the two locations.
        assertEquals(DataImporter.ImportResult(1, 2, 1, 1, 1, 1, 1), result)
        assertEquals("Membaca Jenis...", steps.first())

        // Trailing padding in the code is trimmed.
        assertEquals(listOf(JenisEntity("MKN", "Makanan")), db.jenisDao().selectAll().first())
        // Locations come back sorted by code, and a null name stays null.
        assertEquals(listOf(LokasiEntity("GD", null), LokasiEntity("TK", "Toko")), db.lokasiDao().selectAll().first())
        val barang = db.barangDao().selectAllVBarang().single()
        assertEquals(listOf("B1", "Gula 1kg", "MKN", "PCS"), listOf(barang.kode, barang.nama, barang.jenis, barang.satuan))
        // BigDecimal and Int values become Double, and a null wholesale price stays null. The
        // stock of 7.5 comes from the stock rows.
        assertEquals(listOf(12000.0, 14500.0, null, 14000.0, 7.5), listOf(barang.hpp, barang.harga, barang.hargaGrosir, barang.hargaSpecial, barang.stok))
        assertEquals(0, barang.status)
        assertEquals(listOf(StockEntity("B1", "TK", 7.5)), db.stockDao().selectAllStock())
        // A null address is stored as empty text, and the saldo given as text is parsed.
        assertEquals(
            listOf(listOf("C1", "Budi", "", "0812", 2500.5)),
            db.query("SELECT kode, nama, alamat, telepon, saldo FROM customer") {
                listOf(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getDouble(5))
            }
        )
        assertEquals(listOf("PT Sumber" to 100.0), db.query("SELECT nama, saldo FROM supplier") { it.getString(1) to it.getDouble(2) })
        // The id joins code and unit. harga is the bundle price over its quantity, 168000 / 12 =
        // 14000, and the location is empty text. Columns 4 to 6 are read as Double, so whole
        // numbers returned as integer types still compare equal.
        assertEquals(
            listOf(listOf<Any?>("B1-DUS", "B1", "DUS", 12.0, 14000.0, 168000.0, "", "899")),
            db.query("SELECT id, kode_barang, satuan, qty, harga, harga_gab, lokasi, barcode FROM barang_multi_price") { rs ->
                (1..8).map { rs.getObject(it).let { v -> if (v is Number && it in 4..6) v.toDouble() else v } }
            }
        )
    }

    @Test
    fun `a mapper reads numbers given as text and active flags in any form`() {
        // With no satuan, the id ends in a bare dash and qty is null; harga equals the bundle
        // price of 5000.
        assertEquals(
            BarangMultiPriceEntity("B2-", "B2", null, null, 5000.0, 5000.0, "", null),
            SalesoftMapper.toBarangMultiHarga(mapOf("kode_barang" to "B2", "harga_gab" to "5000"))
        )
        assertEquals(1, SalesoftMapper.toBarang(mapOf("kode" to "B", "status" to true)).status)
        // A missing status counts as active (1); here only the text 0 gives 0.
        assertEquals(1, SalesoftMapper.toBarang(mapOf("kode" to "B")).status)
        assertEquals(0, SalesoftMapper.toBarang(mapOf("kode" to "B", "status" to "0")).status)
    }

    @Test
    fun `the connection test reports a failure when no SQL Server answers`() {
        // Opens and closes a socket on a free port, so nothing should be listening there.
        val port = ServerSocket(0).use { it.localPort }
        val r = SqlServerReader(SqlServerConfig("127.0.0.1", port, "salesoft", "sa", "x"))
        val msg = r.testConnection()
        r.close()
        // The message may be null, so it is read through orEmpty; it must report a failure, not
        // start with OK.
        assertFalse(msg.orEmpty().startsWith("OK"), msg)
        assertTrue(msg.orEmpty().isNotBlank())
    }
}
