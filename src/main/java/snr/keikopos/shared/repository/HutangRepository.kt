package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel

/** What is still owed on a purchase: its credit part less the live debt payments made on it. */
private const val SISA_BELI =
    "COALESCE(h.kredit, 0) - COALESCE((SELECT SUM(p.bayar) FROM hutang_bayar p WHERE p.no_beli = h.no_trx AND p.is_deleted = 0), 0)"

/**
 * Supplier debts: the credit part (`kredit`) of purchases and the payments on them (hutang_bayar).
 * A payment lowers the supplier's saldo; deleting it raises the saldo again.
 */
class HutangRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    suspend fun getSupplier(kode: String): SupplierModel? = withContext(Dispatchers.IO) {
        db.select<SupplierModel>("SELECT * FROM supplier WHERE kode = ? AND is_deleted = 0", kode).firstOrNull()
    }

    /** The open balance of the purchases of [supplier]. */
    suspend fun getOpenBalance(supplier: String): Double = withContext(Dispatchers.IO) {
        // Only live purchases count. A payment larger than its purchase's kredit makes that
        // purchase's part negative.
        db.query("SELECT COALESCE(SUM($SISA_BELI), 0) FROM beli_head h WHERE h.supplier = ? AND h.is_deleted = 0", supplier) {
            it.getDouble(1)
        }.first()
    }

    /** Suppliers with an open balance whose kode or name holds [query], each with that balance. */
    suspend fun getSuppliersWithHutang(query: String): List<Pair<SupplierModel, Double>> = withContext(Dispatchers.IO) {
        // The outer SELECT lets WHERE use the open_balance alias. Balances under 0.005 count as
        // settled rounding remainders.
        db.query(
            "SELECT * FROM (SELECT s.*, (SELECT COALESCE(SUM($SISA_BELI), 0) FROM beli_head h WHERE h.supplier = s.kode AND h.is_deleted = 0) " +
                "AS open_balance FROM supplier s WHERE s.is_deleted = 0 AND (s.kode LIKE ? OR s.nama LIKE ?)) WHERE open_balance > 0.005 ORDER BY nama",
            "%$query%", "%$query%"
        ) { it.toJsonRow().decodeAs<SupplierModel>() to it.getDouble("open_balance") }
    }

    /** The credit purchases of [supplier] with an open balance ([BeliHeadModel.sisa]), oldest first. */
    suspend fun getOpenFaktur(supplier: String): List<BeliHeadModel> = withContext(Dispatchers.IO) {
        // Same wrapping and 0.005 threshold as above. Oldest first, so the earliest debts are
        // listed first.
        db.select<BeliHeadModel>(
            "SELECT * FROM (SELECT h.*, $SISA_BELI AS sisa FROM beli_head h WHERE h.supplier = ? AND h.is_deleted = 0) " +
                "WHERE sisa > 0.005 ORDER BY tanggal, no_trx", supplier
        )
    }

    /** Records [bayar] and lowers the supplier's saldo; refused when it is above the purchase's open balance. */
    suspend fun savePayment(bayar: HutangModel) = withContext(Dispatchers.IO) {
        db.transaction {
            // An unknown purchase gives a sisa of 0, so any positive payment on it is refused.
            val sisa = db.query("SELECT $SISA_BELI FROM beli_head h WHERE h.no_trx = ?", bayar.noBeli) { it.getDouble(1) }.firstOrNull() ?: 0.0
            // Allows 0.005 over, so paying 100.004 against a sisa of 100.00 passes. The exception
            // is thrown inside the transaction.
            require(bayar.bayar <= sisa + 0.005) { "Jumlah bayar melebihi sisa hutang" }
            db.save("hutang_bayar", "no_trx", bayar.copy(isDeleted = false))
            // Paying lowers the supplier's saldo by the amount paid.
            db.addSaldo("supplier", bayar.supplier, -bayar.bayar)
        }
    }

    /** Payments whose number, purchase, supplier or note holds [query], newest first. */
    suspend fun getHistory(query: String, page: Int, pageSize: Int, from: String?, to: String?): HistoryPage<HutangModel> =
        withContext(Dispatchers.IO) {
            val like = "%$query%"
            db.historyPage(
                "hutang_bayar",
                "no_trx LIKE ? OR COALESCE(no_beli, '') LIKE ? OR COALESCE(nama_supplier, '') LIKE ? OR COALESCE(keterangan, '') LIKE ?",
                listOf(like, like, like, like), "bayar", from, to, page, pageSize
            )
        }

    /**
     * Deletes or restores payment [noTrx], giving the amount back to the supplier's saldo or taking it again;
     * a restore above the open balance left by later payments is refused.
     */
    suspend fun deleteTransaction(noTrx: String, deleted: Boolean) = withContext(Dispatchers.IO) {
        db.transaction {
            // Only a payment in the opposite state matches, so repeating the call does nothing.
            val p = db.select<HutangModel>("SELECT * FROM hutang_bayar WHERE no_trx = ? AND is_deleted = ?", noTrx, !deleted)
                .firstOrNull() ?: return@transaction
            if (!deleted) {
                // The payment being restored is still deleted here, so sisa is what the other live
                // payments leave.
                val sisa = db.query("SELECT $SISA_BELI FROM beli_head h WHERE h.no_trx = ?", p.noBeli) { it.getDouble(1) }.firstOrNull() ?: 0.0
                require(p.bayar <= sisa + 0.005) { "Jumlah bayar melebihi sisa hutang" }
            }
            db.markDeleted("hutang_bayar", "no_trx", noTrx, deleted)
            // Deleting gives the amount back to the saldo, and restoring takes it again.
            db.addSaldo("supplier", p.supplier, if (deleted) p.bayar else -p.bayar)
        }
    }

    suspend fun uploadUnsynced() {
        // Payments are sent before the supplier rows whose saldo they changed.
        listOf("hutang_bayar", "supplier").forEach { sync.upload(syncTableOf(it)) }
    }
}
