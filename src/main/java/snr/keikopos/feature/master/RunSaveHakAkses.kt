/*
 * Invokes the given suspend save action once; any exception reaches the caller.
 */
package snr.keikopos.feature.master

internal suspend fun runSaveHakAkses(saveHakAkses: suspend () -> Unit) {
  saveHakAkses()
}
