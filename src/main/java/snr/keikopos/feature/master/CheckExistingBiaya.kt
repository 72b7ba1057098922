/*
 * Runs the given suspending check once and lets its exceptions propagate.
 */
package snr.keikopos.feature.master

suspend fun checkExistingBiaya(checkExisting: suspend () -> Unit) {
    checkExisting()
}
