package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BukuBesarModel
import snr.keikopos.models.JurnalModel
import snr.keikopos.models.SaldoAkunModel
import kotlin.math.abs

/** `sumber` of a manual journal; every other source is a journal the processing posted. */
const val SUMBER_JURNAL_UMUM = "JURNAL_UMUM"

/**
 * Why [lines] cannot be posted, or null: a journal needs two lines or more, each with an account
 * and either a debit or a credit, and its debits must equal its credits.
 */
fun jurnalError(lines: List<JurnalModel>): String? {
    if (lines.size < 2) return "Jurnal minimal 2 baris"
    if (lines.any { it.kodeAkun.isBlank() }) return "Akun pada setiap baris harus diisi"
    // A line with both sides filled, neither filled, or a negative side is refused.
    if (lines.any { it.debet < 0 || it.kredit < 0 || (it.debet > 0) == (it.kredit > 0) }) {
        return "Setiap baris harus diisi debet atau kredit"
    }
    // Rounding up to 0.005 is tolerated; for example, debits of 100.004 against credits of 100.0
    // pass.
    if (abs(lines.sumOf { it.debet } - lines.sumOf { it.kredit }) > 0.005) {
        return "Jurnal tidak seimbang: total debet harus sama dengan total kredit"
    }
    return null
}

/** The result of processing journals: the transactions posted and why the others were not. */
data class ProsesJurnalResult(val processed: Int, val errors: List<String>)

/**
 * Journals: manual entries (Jurnal Umum), the journals posted from the transactions of a date range
 * through the connected accounts, and the ledger, balances and lists read from them.
 */
class JurnalRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    /**
     * Posts [lines] as journal [noJurnal], replacing its earlier lines; refused with [jurnalError]'s
     * message when they do not balance.
     */
    suspend fun saveJurnal(
        noJurnal: String, tanggal: String, keterangan: String?, userId: String?, lines: List<JurnalModel>,
        sumber: String = SUMBER_JURNAL_UMUM, noRef: String? = null
    ) = withContext(Dispatchers.IO) {
        // Validation runs before the transaction, so an unbalanced journal writes nothing.
        jurnalError(lines)?.let { throw IllegalArgumentException(it) }
        db.transaction { writeJurnal(noJurnal, tanggal, keterangan, userId, lines, sumber, noRef) }
    }

    suspend fun deleteJurnal(noJurnal: String) = withContext(Dispatchers.IO) {
        // Deleted lines are marked unsynced so the deletion uploads. Lines already deleted keep
        // their old time.
        db.execute(
            "UPDATE jurnal SET is_deleted = 1, is_synced = 0, updated_at = ? WHERE no_jurnal = ? AND is_deleted = 0",
            System.currentTimeMillis(), noJurnal
        )
    }

    /**
     * Live journal lines of the days [from]..[to] ("yyyy-MM-dd"; blank: no bound) of the entries whose
     * number, reference, note or an account holds [query]; [sumber] null: every source. Newest entry first.
     */
    suspend fun getJurnalList(query: String, from: String?, to: String?, sumber: String? = null): List<JurnalModel> =
        withContext(Dispatchers.IO) {
            val like = "%$query%"
            // sumber is bound twice, so null matches every source. The IN subquery matches on any
            // line, so every line of a matching entry is returned.
            db.select(
                "$LINES WHERE j.is_deleted = 0 AND ${dayRange("j")} AND (? IS NULL OR j.sumber = ?) AND j.no_jurnal IN " +
                    "(SELECT x.no_jurnal FROM jurnal x LEFT JOIN akun y ON y.kode = x.kode_akun WHERE x.no_jurnal LIKE ? " +
                    "OR COALESCE(x.no_ref, '') LIKE ? OR COALESCE(x.keterangan, '') LIKE ? OR x.kode_akun LIKE ? OR COALESCE(y.nama, '') LIKE ?) " +
                    "ORDER BY j.tanggal DESC, j.no_jurnal DESC, $LINE_ORDER",
                *dayArgs(from, to), sumber, sumber, like, like, like, like, like
            )
        }

    /** Debit and credit totals of every account used on the days [from]..[to] (blank: no bound). */
    suspend fun getSaldoAkun(from: String?, to: String?): List<SaldoAkunModel> = withContext(Dispatchers.IO) {
        db.select(
            "SELECT j.kode_akun, a.nama AS nama_akun, COALESCE(a.header_id, CAST(substr(j.kode_akun, 1, 6) AS INTEGER)) AS header_id, " +
                "h.nama AS nama_header, h.kategori, h.grup, COALESCE(h.saldo_normal, 'D') AS saldo_normal, " +
                "SUM(j.debet) AS debet, SUM(j.kredit) AS kredit FROM jurnal j LEFT JOIN akun a ON a.kode = j.kode_akun " +
                "LEFT JOIN akun_header h ON h.id = a.header_id WHERE j.is_deleted = 0 AND ${dayRange("j")} " +
                "GROUP BY j.kode_akun ORDER BY j.kode_akun",
            *dayArgs(from, to)
        )
    }

    /** Ledger of [kodeAkun] over the days [from]..[to]: the balance before [from] and the lines of the period. */
    suspend fun getBukuBesar(kodeAkun: String, from: String?, to: String?): BukuBesarModel = withContext(Dispatchers.IO) {
        val normal = db.query(
            "SELECT h.saldo_normal FROM akun a JOIN akun_header h ON h.id = a.header_id WHERE a.kode = ?", kodeAkun
        ) { it.getString(1) }.firstOrNull() ?: "D"
        val start = from?.takeIf { it.isNotBlank() }?.take(10)
        // This is debit minus credit before the first day. For a credit-normal account with debits
        // of 500 and credits of 800, before is -300, and the ledger shows 300.
        val before = if (start == null) 0.0 else db.query(
            "SELECT COALESCE(SUM(debet - kredit), 0) FROM jurnal WHERE is_deleted = 0 AND kode_akun = ? AND substr(tanggal, 1, 10) < ?",
            kodeAkun, start
        ) { it.getDouble(1) }.first()
        val lines = db.select<JurnalModel>(
            "$LINES WHERE j.is_deleted = 0 AND j.kode_akun = ? AND ${dayRange("j")} ORDER BY j.tanggal, j.no_jurnal, $LINE_ORDER",
            kodeAkun, *dayArgs(from, to)
        )
        BukuBesarModel(if (normal == "K") -before else before, lines)
    }

    /**
     * Posts the journals of the sales, purchases, returns, cash entries, costs and payments of the days
     * [from]..[to] through the connected accounts, replacing the journals posted for those days before.
     * A transaction whose accounts are not all set is left out and named in the errors.
     */
    suspend fun prosesJurnal(
        from: String, to: String, userId: String?,
        onProgress: suspend (done: Int, total: Int, message: String) -> Unit = { _, _, _ -> }
    ): ProsesJurnalResult {
        val postings = withContext(Dispatchers.IO) { collectPostings(from.take(10), to.take(10)) }
        // Every non-manual journal of the days is cancelled first. This also removes those whose
        // transaction has since been deleted or now fails. Each posting is then written in its own
        // transaction.
        withContext(Dispatchers.IO) { cancelAuto(from, to) }
        val errors = mutableListOf<String>()
        var processed = 0
        postings.forEachIndexed { i, p ->
            onProgress(i, postings.size, "Memproses ${p.noRef}")
            // Missing accounts are reported before the balance check. A transaction with either
            // problem is counted in errors, not in processed.
            val error = if (p.missing.isNotEmpty()) "Connected account ${p.missing.joinToString()} belum diatur" else jurnalError(p.lines)
            if (error != null) errors += "${p.noRef}: $error"
            else {
                withContext(Dispatchers.IO) {
                    // The number is "AJ-" plus the transaction number. writeJurnal replaces that
                    // number's lines, so reprocessing does not duplicate a posting.
                    db.transaction { writeJurnal("AJ-${p.noRef}", p.tanggal, p.keterangan, userId, p.lines, p.sumber, p.noRef) }
                }
                processed++
            }
        }
        onProgress(postings.size, postings.size, "Selesai")
        return ProsesJurnalResult(processed, errors)
    }

    /** Deletes the journals the processing posted for the days [from]..[to]; the number of lines. */
    suspend fun batalkanJurnalAuto(from: String, to: String): Int = withContext(Dispatchers.IO) { cancelAuto(from, to) }

    suspend fun uploadUnsynced() {
        sync.upload(syncTableOf("jurnal"))
    }

    /**
     * This returns the number of lines marked. Manual journals (SUMBER_JURNAL_UMUM) are never
     * touched.
     */
    private fun cancelAuto(from: String, to: String): Int = db.execute(
        "UPDATE jurnal SET is_deleted = 1, is_synced = 0, updated_at = ? WHERE sumber <> ? AND is_deleted = 0 AND ${dayRange("jurnal")}",
        System.currentTimeMillis(), SUMBER_JURNAL_UMUM, *dayArgs(from, to)
    )

    private fun writeJurnal(
        noJurnal: String, tanggal: String?, keterangan: String?, userId: String?, lines: List<JurnalModel>, sumber: String, noRef: String?
    ) {
        // The old lines are soft-deleted first. New ids run "$noJurnal-1".."-n", so save revives
        // the same ids, and extra old lines stay deleted.
        db.execute(
            "UPDATE jurnal SET is_deleted = 1, is_synced = 0, updated_at = ? WHERE no_jurnal = ? AND is_deleted = 0",
            System.currentTimeMillis(), noJurnal
        )
        lines.forEachIndexed { i, l ->
            val line = l.copy(
                id = "$noJurnal-${i + 1}", noJurnal = noJurnal, tanggal = tanggal, sumber = sumber, noRef = noRef,
                keterangan = l.keterangan?.takeIf { it.isNotBlank() } ?: keterangan, userId = userId
            )
            db.save("jurnal", "id", line)
        }
    }

    /** What each live transaction of the days [from]..[to] posts, by the connected accounts. */
    private fun collectPostings(from: String, to: String): List<Posting> {
        // Only active accounts count. A connected account pointing at an inactive or unknown
        // account is reported as missing.
        val connected = db.query("SELECT kode, kode_akun FROM connected_account") { it.getString(1) to it.getString(2) }.toMap()
        val akun = db.query("SELECT kode FROM akun WHERE is_active = 1") { it.getString(1) }.toSet()
        val days = arrayOf<Any?>(from, to)
        val out = mutableListOf<Posting>()

        fun rows(sql: String, each: (java.sql.ResultSet) -> Posting) {
            // Days are compared on the first ten characters of tanggal. Rows come in date order,
            // then number order.
            out += db.query("$sql AND substr(tanggal, 1, 10) BETWEEN ? AND ? ORDER BY tanggal, no_trx", *days, map = each)
        }
        // An account as (code, the connected account it came from); the code is null when that is not set.
        fun acc(key: String) = connected[key]?.takeIf { it in akun } to key
        // A transaction's own bank is used when it is an active account; otherwise the connected
        // BANK account is used.
        fun bank(bank: String?) = bank?.takeIf { it in akun }?.let { it to "BANK" } ?: acc("BANK")
        fun own(kode: String?, key: String) = kode?.takeIf { it in akun }?.let { it to key } ?: acc(key)

        rows(
            "SELECT no_trx, tanggal, nama_customer, total, COALESCE(non_tunai, 0), COALESCE(kredit, 0), bank, " +
                "(SELECT COALESCE(SUM(COALESCE(d.sub_hpp, COALESCE(d.qty, 0) * COALESCE(d.hpp, 0))), 0) FROM jual_detail d WHERE d.no_trx = jual_head.no_trx), " +
                "COALESCE(disc_item, 0) + COALESCE(disc_akhir, 0), COALESCE(ppn, 0) FROM jual_head WHERE is_deleted = 0"
        ) { r ->
            Posting("PENJUALAN", r.getString(1), r.getString(2), "Penjualan ${r.getString(3) ?: ""}".trim()).apply {
                val (total, nonTunai, kredit) = Triple(r.getDouble(4), r.getDouble(5), r.getDouble(6))
                val (diskon, ppn) = r.getDouble(9) to r.getDouble(10)
                // For example, total 100,000, diskon 5,000, ppn 10,450, nonTunai 50,000 and kredit
                // 0 give cash of 55,450. Debits of 55,450 + 50,000 + 5,000 equal credits of
                // 100,000 + 10,450.
                add(acc("KAS"), total - diskon + ppn - nonTunai - kredit, 0.0)
                add(bank(r.getString(7)), nonTunai, 0.0)
                add(acc("PIUTANG"), kredit, 0.0)
                add(acc("POTONGAN_PENJUALAN"), diskon, 0.0)
                add(acc("PENJUALAN"), 0.0, total)
                add(acc("PPN_KELUARAN"), 0.0, ppn)
                add(acc("HPP"), r.getDouble(8), 0.0)
                add(acc("PERSEDIAAN"), 0.0, r.getDouble(8))
            }
        }
        rows(
            "SELECT no_trx, tanggal, nama_supplier, total, COALESCE(non_tunai, 0), COALESCE(kredit, 0), bank FROM beli_head WHERE is_deleted = 0"
        ) { r ->
            Posting("PEMBELIAN", r.getString(1), r.getString(2), "Pembelian ${r.getString(3) ?: ""}".trim()).apply {
                val (total, nonTunai, kredit) = Triple(r.getDouble(4), r.getDouble(5), r.getDouble(6))
                add(acc("PEMBELIAN"), total, 0.0)
                // Cash pays only what neither the bank nor the payable covers.
                add(acc("KAS"), 0.0, total - nonTunai - kredit)
                add(bank(r.getString(7)), 0.0, nonTunai)
                add(acc("HUTANG"), 0.0, kredit)
            }
        }
        rows(
            "SELECT no_trx, tanggal, nama_customer, total, COALESCE(non_tunai, 0), bank, " +
                "(SELECT COALESCE(SUM(COALESCE(d.qty, 0) * COALESCE(d.hpp, 0)), 0) FROM retur_jual_detail d WHERE d.no_trx = retur_jual_head.no_trx) " +
                "FROM retur_jual_head WHERE is_deleted = 0"
        ) { r ->
            Posting("RETUR_JUAL", r.getString(1), r.getString(2), "Retur Penjualan ${r.getString(3) ?: ""}".trim()).apply {
                val (total, nonTunai) = r.getDouble(4) to r.getDouble(5)
                add(acc("RETUR_PENJUALAN"), total, 0.0)
                add(acc("KAS"), 0.0, total - nonTunai)
                add(bank(r.getString(6)), 0.0, nonTunai)
                add(acc("PERSEDIAAN"), r.getDouble(7), 0.0)
                add(acc("HPP"), 0.0, r.getDouble(7))
            }
        }
        rows(
            "SELECT no_trx, tanggal, nama_supplier, COALESCE(nominal, 0), COALESCE(non_tunai, 0), bank FROM retur_beli_head WHERE is_deleted = 0"
        ) { r ->
            Posting("RETUR_BELI", r.getString(1), r.getString(2), "Retur Pembelian ${r.getString(3) ?: ""}".trim()).apply {
                val (nominal, nonTunai) = r.getDouble(4) to r.getDouble(5)
                add(acc("KAS"), nominal - nonTunai, 0.0)
                add(bank(r.getString(6)), nonTunai, 0.0)
                add(acc("RETUR_PEMBELIAN"), 0.0, nominal)
            }
        }
        rows("SELECT no_trx, tanggal, jenis, kode_akun, keterangan, jumlah FROM kas WHERE is_deleted = 0") { r ->
            val masuk = r.getString(3) == "MASUK"
            Posting(if (masuk) "KAS_MASUK" else "KAS_KELUAR", r.getString(1), r.getString(2), r.getString(5) ?: "").apply {
                val jumlah = r.getDouble(6)
                if (masuk) {
                    add(acc("KAS"), jumlah, 0.0)
                    add(own(r.getString(4), "MODAL"), 0.0, jumlah)
                } else {
                    add(own(r.getString(4), "BIAYA"), jumlah, 0.0)
                    add(acc("KAS"), 0.0, jumlah)
                }
            }
        }
        rows("SELECT no_trx, tanggal, kode_biaya, nama_biaya, keterangan, jumlah FROM biaya_operasional WHERE is_deleted = 0") { r ->
            Posting("BIAYA", r.getString(1), r.getString(2), listOfNotNull(r.getString(4), r.getString(5)).joinToString(" - ")).apply {
                add(own(r.getString(3), "BIAYA"), r.getDouble(6), 0.0)
                add(acc("KAS"), 0.0, r.getDouble(6))
            }
        }
        rows("SELECT no_trx, tanggal, nama_supplier, bayar, cara, bank, no_beli FROM hutang_bayar WHERE is_deleted = 0") { r ->
            Posting("BAYAR_HUTANG", r.getString(1), r.getString(2), "Bayar hutang ${r.getString(7) ?: ""} ${r.getString(3) ?: ""}".trim()).apply {
                add(acc("HUTANG"), r.getDouble(4), 0.0)
                // Only the exact text "NON TUNAI" goes to the bank; any other cara is paid from
                // cash.
                add(if (r.getString(5) == "NON TUNAI") bank(r.getString(6)) else acc("KAS"), 0.0, r.getDouble(4))
            }
        }
        rows("SELECT no_trx, tanggal, nama_customer, bayar, cara, bank, no_jual FROM piutang_bayar WHERE is_deleted = 0") { r ->
            Posting("TERIMA_PIUTANG", r.getString(1), r.getString(2), "Terima piutang ${r.getString(7) ?: ""} ${r.getString(3) ?: ""}".trim()).apply {
                add(if (r.getString(5) == "NON TUNAI") bank(r.getString(6)) else acc("KAS"), r.getDouble(4), 0.0)
                add(acc("PIUTANG"), 0.0, r.getDouble(4))
            }
        }
        return out
    }

    private companion object {
        const val LINES = "SELECT j.*, a.nama AS nama_akun FROM jurnal j LEFT JOIN akun a ON a.kode = j.kode_akun"
        /**
         * This is the line number after "noJurnal-" in ids from writeJurnal. "AJ-X-10" sorts after
         * "AJ-X-9" as the numbers 10 and 9, not as text.
         */
        const val LINE_ORDER = "CAST(substr(j.id, length(j.no_jurnal) + 2) AS INTEGER)"

        /** Days [from]..[to] of the `tanggal` of [alias]; each bound is skipped when blank. */
        fun dayRange(alias: String) =
            "(? IS NULL OR substr($alias.tanggal, 1, 10) >= ?) AND (? IS NULL OR substr($alias.tanggal, 1, 10) <= ?)"

        /**
         * Each bound is passed twice for the "? IS NULL" test. Only its day part is kept, so a
         * blank bound becomes null.
         */
        fun dayArgs(from: String?, to: String?): Array<Any?> {
            val f = from?.takeIf { it.isNotBlank() }?.take(10)
            val t = to?.takeIf { it.isNotBlank() }?.take(10)
            return arrayOf(f, f, t, t)
        }
    }
}

/** The lines one transaction posts; [missing] names the connected accounts it could not find. */
private class Posting(val sumber: String, val noRef: String, val tanggal: String?, val keterangan: String) {
    val lines = mutableListOf<JurnalModel>()
    val missing = mutableSetOf<String>()

    /**
     * Adds a line of [debet] and [kredit] on [akun] (code, connected account); a negative amount goes
     * to the other side, a zero line is left out, and a line without a code names its connected account.
     */
    fun add(akun: Pair<String?, String>, debet: Double, kredit: Double) {
        // The two sides are netted; for example, debet 0 and kredit -300 become a debit of 300. A
        // net under 0.005 is dropped, matching jurnalError's tolerance.
        val net = debet - kredit
        if (abs(net) < 0.005) return
        // No line is added, and the key is recorded so prosesJurnal reports the transaction
        // instead of posting it.
        val kode = akun.first ?: return run { missing += akun.second }
        lines += JurnalModel(kodeAkun = kode, debet = net.coerceAtLeast(0.0), kredit = (-net).coerceAtLeast(0.0))
    }
}
