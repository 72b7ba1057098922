package snr.keikopos.feature.master

/**
 * Runs the given save callback once and suspends until it completes.
 */
internal suspend fun saveCustomerAction12(saveCustomer: suspend () -> Unit) {
    saveCustomer()
}
