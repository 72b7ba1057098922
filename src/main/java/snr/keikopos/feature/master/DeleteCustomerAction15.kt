package snr.keikopos.feature.master

/**
 * Runs the given delete callback once and suspends until it completes.
 */
internal suspend fun deleteCustomerAction15(deleteCustomer: suspend () -> Unit) {
    deleteCustomer()
}
