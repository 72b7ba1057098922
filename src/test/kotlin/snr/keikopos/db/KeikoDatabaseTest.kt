/*
 * Opens a fresh database file in a temporary directory for each test and closes its connection
 * afterwards. One test pins the upsert behaviour of two DAOs. The other runs tenant seeding twice
 * and checks that the result is still one admin holding every right and one location.
 */
package snr.keikopos.db

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KeikoDatabaseTest {
    @TempDir
    lateinit var dir: File

    /**
     * The database is opened lazily, when first used, which is after JUnit has injected the
     * temporary directory.
     */
    private val db by lazy { KeikoDatabase(File(dir, "keikopos.db")) }

    @AfterEach
    fun close() = db.connection.close()

    @Test
    fun `upsert of an existing key replaces the row and the flow emits the table rows`() = runBlocking {
        val jenis = db.jenisDao()
        jenis.upsert(JenisEntity("MKN", "Makan"))
        jenis.upsert(JenisEntity("ATK", "Alat tulis"))
        // selectAll is a flow, and first() takes its current rows. ATK comes first in the expected
        // list although it was inserted second.
        assertEquals(listOf(JenisEntity("ATK", "Alat tulis"), JenisEntity("MKN", "Makan")), jenis.selectAll().first())

        jenis.upsert(JenisEntity("MKN", "Makanan"))
        assertEquals(listOf(JenisEntity("ATK", "Alat tulis"), JenisEntity("MKN", "Makanan")), jenis.selectAll().first())

        db.stockDao().upsert(StockEntity("B1", "TK", 5.0))
        // A second upsert with the same item and location replaces the quantity; it does not add a
        // row, so 7.0 is the only row left.
        db.stockDao().upsert(StockEntity("B1", "TK", 7.0))
        assertEquals(listOf(StockEntity("B1", "TK", 7.0)), db.stockDao().selectAllStock())
    }

    @Test
    fun `seeding a new tenant gives an admin who can sign in with every right`() {
        val switcher = RepositorySwitcher(RepoContext(db, mode = OperationMode.STAND_ALONE))
        // Running the seeder twice checks that a second run adds no duplicates. single() below
        // would throw on a second admin or rights row.
        runBlocking { repeat(2) { DbSeeder.seedNewTenant(db, switcher) } }

        val admin = db.userDao().getActiveUsers().single()
        assertEquals("admin", admin.userName)
        val rights = db.hakAksesDao().getAll().single { it.level == admin.level }
        // The admin's level must grant every key in HakAksesKeys.allKeys.
        assertTrue(HakAksesKeys.allKeys.all { hasPermission(rights, it) })
        val lokasi = runBlocking { db.lokasiDao().selectAll().first() }
        assertEquals(listOf("TK"), lokasi.map { it.kode })
    }
}
