/*
 * Wraps a save lambda as a suspend function taking a CoroutineScope, so it fits wherever such a
 * scope-taking block is expected.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveEdcRunnerOnSimpanClick(
    private val saveEDC: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * The given scope goes unused; the save runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        saveEDC()
    }
}
