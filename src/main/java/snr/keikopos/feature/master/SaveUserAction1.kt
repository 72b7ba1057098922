package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

/**
 * Calls saveUser once in the caller's coroutine; any exception propagates unchanged.
 */
internal suspend fun CoroutineScope.saveUserAction1(saveUser: suspend () -> Unit) {
    saveUser()
}
