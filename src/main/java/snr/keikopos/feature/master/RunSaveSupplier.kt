/*
 * Runs the given suspending save action directly, adding no steps of its own.
 */
package snr.keikopos.feature.master

suspend fun runSaveSupplier(saveSupplier: suspend () -> Unit) {
    saveSupplier()
}
