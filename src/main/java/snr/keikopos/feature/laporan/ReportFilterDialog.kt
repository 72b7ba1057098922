package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity

// Loads the active users into the user filter options.
suspend fun loadUserOptions(db: KeikoDatabase, userOptions: MutableState<List<UserEntity>>) {
    // Only active users are offered, so users not returned here cannot be chosen as a filter.
    val users = db.userDao().getActiveUsers()
    userOptions.value = users
}
