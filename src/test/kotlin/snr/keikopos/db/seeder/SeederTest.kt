/*
 * Seeds the chart of accounts and the connected accounts into a fresh database file. The tests
 * check how these rows link together and that reseeding keeps user edits.
 */
package snr.keikopos.db.seeder

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.db.KeikoDatabase
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SeederTest {
    @TempDir
    lateinit var dir: File

    private val db by lazy { KeikoDatabase(File(dir, "keikopos.db")) }

    @AfterEach
    fun close() = db.connection.close()

    @Test
    fun `every connected account posts to a seeded account under an existing header`() {
        CoASeeder.seed(db)
        ConnectedAccountSeeder.seed(db)

        // The LEFT JOINs keep connected accounts whose account or header is missing. A null header
        // id marks such a row, so the list must be empty.
        val unmatched = db.query(
            """SELECT c.kode FROM connected_account c LEFT JOIN akun a ON a.kode = c.kode_akun
                LEFT JOIN akun_header h ON h.id = a.header_id WHERE h.id IS NULL"""
        ) { it.getString(1) }
        assertEquals(emptyList(), unmatched)
        // Each account code's first six characters must equal its header id as text; for example,
        // code 111101001 needs header 111101.
        assertTrue(db.query("SELECT kode FROM akun WHERE substr(kode, 1, 6) <> CAST(header_id AS TEXT)") { it.getString(1) }.isEmpty())
    }

    @Test
    fun `seeding again keeps accounts the user changed`() {
        CoASeeder.seed(db)
        db.execute("UPDATE akun SET nama = ? WHERE kode = ?", "Kas Utama", "111101001")

        CoASeeder.seed(db)

        // The second seed must leave the edited name in place, not restore the seeded one.
        assertEquals(listOf("Kas Utama"), db.query("SELECT nama FROM akun WHERE kode = ?", "111101001") { it.getString(1) })
    }
}
