package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.CustomerModel

/** Customers, keyed by their kode. */
class CustomerRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    suspend fun getCustomerList(): List<CustomerModel> = withContext(Dispatchers.IO) {
        ctx.db.select<CustomerModel>("SELECT * FROM customer ORDER BY nama")
    }

    /** The customer with this kode, or else with this phone number. */
    suspend fun getCustomerByKode(kode: String): CustomerModel? = withContext(Dispatchers.IO) {
        ctx.db.select<CustomerModel>("SELECT * FROM customer WHERE kode = ? OR (telepon <> '' AND telepon = ?) ORDER BY kode = ? DESC", kode, kode, kode)
            .firstOrNull()
    }

    suspend fun saveCustomer(c: CustomerModel) = withContext(Dispatchers.IO) { ctx.db.save("customer", "kode", c) }

    /** Removes the customer locally; the table has no delete flag, so other devices keep it. */
    suspend fun deleteCustomer(id: String) = withContext(Dispatchers.IO) {
        if (id.isNotBlank()) ctx.db.execute("DELETE FROM customer WHERE id = ?", id)
    }

    /** Sends the customers saved here since the last upload; nothing in STAND_ALONE. */
    suspend fun uploadUnsynced() { TableSync(ctx).upload(masterTable("customer")) }
}
