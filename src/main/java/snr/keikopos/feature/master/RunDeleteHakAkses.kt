/*
 * Invokes the given suspend delete action once; any exception reaches the caller.
 */
package snr.keikopos.feature.master

internal suspend fun runDeleteHakAkses(deleteHakAkses: suspend () -> Unit) {
  deleteHakAkses()
}
