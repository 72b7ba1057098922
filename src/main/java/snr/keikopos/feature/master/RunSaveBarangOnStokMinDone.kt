/*
 * Gives the minimum-stock Done action a named suspend entry point that forwards to saveBarang.
 */
package snr.keikopos.feature.master

/**
 * Suspends until saveBarang finishes; any exception it throws reaches the caller.
 */
internal suspend fun runSaveBarangOnStokMinDone(
    saveBarang: suspend () -> Unit
) {
    saveBarang()
}
