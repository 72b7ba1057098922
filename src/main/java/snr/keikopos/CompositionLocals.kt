package snr.keikopos

import androidx.compose.runtime.staticCompositionLocalOf
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.RepositorySwitcher

/** The session of this window; App() and each sales window provide it. */
val LocalSessionManager = staticCompositionLocalOf { SessionManager.getInstance() }

/** The repositories of this window; App() and each sales window provide them. */
val LocalRepositorySwitcher = staticCompositionLocalOf { RepositoryHelper.getSwitcher() }

/** The same locals under the names desktop/PenjualanWindow.kt provides them by. */
@get:JvmName("localSessionManagerAlias")
val localSessionManager get() = LocalSessionManager
/**
 * The getters need their own JVM names. Otherwise each would compile to getLocalSessionManager or
 * getLocalRepositorySwitcher and clash with the capitalised properties.
 */
@get:JvmName("localRepositorySwitcherAlias")
val localRepositorySwitcher get() = LocalRepositorySwitcher
