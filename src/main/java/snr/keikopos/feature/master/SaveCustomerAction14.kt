package snr.keikopos.feature.master

/**
 * Runs the given save callback once and suspends until it completes.
 */
internal suspend fun saveCustomerAction14(saveCustomer: suspend () -> Unit) {
    saveCustomer()
}
