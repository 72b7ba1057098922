package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.CustomerModel

/** Customers, keyed by their kode. */
class CustomerRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getCustomerList(): List<CustomerModel> = withContext(Dispatchers.IO) {
        ctx.db.select<CustomerModel>("SELECT * FROM customer WHERE is_deleted = 0 ORDER BY nama")
    }

    /** The customer with this kode, or else with this phone number. */
    suspend fun getCustomerByKode(kode: String): CustomerModel? = withContext(Dispatchers.IO) {
        // A kode match sorts first, because kode = ? is 1 there. An empty telepon never matches,
        // so a blank key does not pick up customers without a phone.
        ctx.db.select<CustomerModel>("SELECT * FROM customer WHERE is_deleted = 0 AND (kode = ? OR (telepon <> '' AND telepon = ?)) ORDER BY kode = ? DESC", kode, kode, kode)
            .firstOrNull()
    }

    suspend fun saveCustomer(c: CustomerModel) = withContext(Dispatchers.IO) { ctx.db.save("customer", "kode", c) }

    /** Marks the customer deleted, a local change that syncs. */
    suspend fun deleteCustomer(id: String) = withContext(Dispatchers.IO) {
        // A blank id is ignored. Deletion goes by the id column, while saveCustomer keys on kode.
        if (id.isNotBlank()) ctx.db.markDeleted("customer", "id", id, true)
    }

    /** Sends the customers saved or deleted here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(syncTableOf("customer")) }
}
