/*
 * Runs the given suspending delete action directly, adding no steps of its own.
 */
package snr.keikopos.feature.master

suspend fun runDeleteSupplier(deleteSupplier: suspend () -> Unit) {
    deleteSupplier()
}
