package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

/**
 * Calls deleteUser once in the caller's coroutine; any exception propagates unchanged.
 */
internal suspend fun CoroutineScope.deleteUserAction(deleteUser: suspend () -> Unit) {
    deleteUser()
}
