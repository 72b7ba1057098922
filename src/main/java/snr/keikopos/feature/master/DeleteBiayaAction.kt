/*
 * Runs the given suspending delete action once; its failures reach the caller.
 */
package snr.keikopos.feature.master

suspend fun deleteBiayaAction(deleteBiaya: suspend () -> Unit) {
    deleteBiaya()
}
