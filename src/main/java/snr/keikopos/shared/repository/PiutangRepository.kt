package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.CustomerModel

/** What is still owed on a sale: its credit part less the live receivable payments made on it. */
private const val SISA_JUAL =
    "COALESCE(h.kredit, 0) - COALESCE((SELECT SUM(p.bayar) FROM piutang_bayar p WHERE p.no_jual = h.no_trx AND p.is_deleted = 0), 0)"

/**
 * Customer receivables: the credit part (`kredit`) of sales and the payments received on them (piutang_bayar).
 * A payment lowers the customer's saldo; deleting it raises the saldo again.
 */
class PiutangRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    private val db get() = ctx.db
    private val sync = TableSync(ctx)

    suspend fun getCustomer(kode: String): CustomerModel? = withContext(Dispatchers.IO) {
        db.select<CustomerModel>("SELECT * FROM customer WHERE kode = ? AND is_deleted = 0", kode).firstOrNull()
    }

    /** The open balance of the sales of [customer]. */
    suspend fun getOpenBalance(customer: String): Double = withContext(Dispatchers.IO) {
        // Sums over the customer's live sales; a customer with no sales gives 0.
        db.query("SELECT COALESCE(SUM($SISA_JUAL), 0) FROM jual_head h WHERE h.customer = ? AND h.is_deleted = 0", customer) {
            it.getDouble(1)
        }.first()
    }

    /** Customers with an open balance whose kode or name holds [query], each with that balance. */
    suspend fun getCustomersWithPiutang(query: String): List<Pair<CustomerModel, Double>> = withContext(Dispatchers.IO) {
        // 0.005 hides floating-point leftovers. E.g. kredit 100000 with payments of 99999.996
        // leaves 0.004 and is not listed. A `%` or `_` in [query] acts as a LIKE wildcard.
        db.query(
            "SELECT * FROM (SELECT s.*, (SELECT COALESCE(SUM($SISA_JUAL), 0) FROM jual_head h WHERE h.customer = s.kode AND h.is_deleted = 0) " +
                "AS open_balance FROM customer s WHERE s.is_deleted = 0 AND (s.kode LIKE ? OR s.nama LIKE ?)) WHERE open_balance > 0.005 ORDER BY nama",
            "%$query%", "%$query%"
        ) { it.toJsonRow().decodeAs<CustomerModel>() to it.getDouble("open_balance") }
    }

    /** The credit sales of [customer] with an open balance ([JualHeadModel.sisa]), oldest first. */
    suspend fun getOpenFaktur(customer: String): List<JualHeadModel> = withContext(Dispatchers.IO) {
        // Same 0.005 threshold as the customer list. no_trx breaks ties between sales on the same
        // tanggal.
        db.select<JualHeadModel>(
            "SELECT * FROM (SELECT h.*, $SISA_JUAL AS sisa FROM jual_head h WHERE h.customer = ? AND h.is_deleted = 0) " +
                "WHERE sisa > 0.005 ORDER BY tanggal, no_trx", customer
        )
    }

    /** Records [bayar] and lowers the customer's saldo; refused when it is above the sale's open balance. */
    suspend fun savePayment(bayar: PiutangModel) = withContext(Dispatchers.IO) {
        db.transaction {
            // An unknown sale gives sisa 0, so any positive payment is refused.
            val sisa = db.query("SELECT $SISA_JUAL FROM jual_head h WHERE h.no_trx = ?", bayar.noJual) { it.getDouble(1) }.firstOrNull() ?: 0.0
            // Allows up to 0.005 over. E.g. sisa 50000 accepts 50000.004.
            require(bayar.bayar <= sisa + 0.005) { "Jumlah bayar melebihi sisa piutang" }
            // Forced live, so saving the number of a deleted payment revives it.
            db.save("piutang_bayar", "no_trx", bayar.copy(isDeleted = false))
            // In the same transaction as the save, so a refused or failed save leaves the saldo
            // unchanged.
            db.addSaldo("customer", bayar.customer, -bayar.bayar)
        }
    }

    /** Payments whose number, sale, customer or note holds [query], newest first. */
    suspend fun getHistory(query: String, page: Int, pageSize: Int, from: String?, to: String?): HistoryPage<PiutangModel> =
        withContext(Dispatchers.IO) {
            // An empty query matches every payment.
            val like = "%$query%"
            db.historyPage(
                "piutang_bayar",
                "no_trx LIKE ? OR COALESCE(no_jual, '') LIKE ? OR COALESCE(nama_customer, '') LIKE ? OR COALESCE(keterangan, '') LIKE ?",
                listOf(like, like, like, like), "bayar", from, to, page, pageSize
            )
        }

    /**
     * Deletes or restores payment [noTrx], giving the amount back to the customer's saldo or taking it again;
     * a restore above the open balance left by later payments is refused.
     */
    suspend fun deleteTransaction(noTrx: String, deleted: Boolean) = withContext(Dispatchers.IO) {
        db.transaction {
            // Only a row in the opposite state is found, so a repeated delete or restore returns
            // without moving the saldo twice.
            val p = db.select<PiutangModel>("SELECT * FROM piutang_bayar WHERE no_trx = ? AND is_deleted = ?", noTrx, !deleted)
                .firstOrNull() ?: return@transaction
            if (!deleted) {
                // While deleted the payment is outside SISA_JUAL, so this is what later payments
                // left. E.g. kredit 100, this payment 60 deleted, a later 70 paid: sisa 30, and
                // restoring 60 is refused.
                val sisa = db.query("SELECT $SISA_JUAL FROM jual_head h WHERE h.no_trx = ?", p.noJual) { it.getDouble(1) }.firstOrNull() ?: 0.0
                require(p.bayar <= sisa + 0.005) { "Jumlah bayar melebihi sisa piutang" }
            }
            db.markDeleted("piutang_bayar", "no_trx", noTrx, deleted)
            db.addSaldo("customer", p.customer, if (deleted) p.bayar else -p.bayar)
        }
    }

    suspend fun uploadUnsynced() {
        // Customers go after the payments because each payment changed a customer's saldo.
        listOf("piutang_bayar", "customer").forEach { sync.upload(syncTableOf(it)) }
    }
}
