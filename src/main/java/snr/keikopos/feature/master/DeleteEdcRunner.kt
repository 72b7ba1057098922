/*
 * Wraps a suspend delete action as a coroutine block that ignores its scope and just awaits
 * deleteEDC.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class DeleteEdcRunner(
    private val deleteEDC: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deleteEDC()
    }
}
