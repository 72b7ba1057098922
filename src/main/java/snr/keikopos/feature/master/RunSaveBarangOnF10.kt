/*
 * Gives the F10 key path a named suspend entry point that only forwards to saveBarang.
 */
package snr.keikopos.feature.master

/**
 * Suspends until saveBarang finishes; any exception it throws reaches the caller.
 */
internal suspend fun runSaveBarangOnF10(
    saveBarang: suspend () -> Unit
) {
    saveBarang()
}
