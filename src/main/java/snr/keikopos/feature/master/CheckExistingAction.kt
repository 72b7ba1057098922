/*
 * Calls the given suspending check directly and returns once it completes.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.checkExistingAction(checkExisting: suspend () -> Unit) {
    checkExisting()
}
