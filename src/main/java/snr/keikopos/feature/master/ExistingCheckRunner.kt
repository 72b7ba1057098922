/*
 * Wraps a suspend existence check as a coroutine block that ignores its scope and just awaits
 * checkExisting.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class ExistingCheckRunner(
    private val checkExisting: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        checkExisting()
    }
}
