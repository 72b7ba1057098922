package snr.keikopos

import androidx.compose.runtime.staticCompositionLocalOf
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper

// TEMPORARY (wip-master): App() of wip-shell declares these; drop this file when merging it.
val LocalSessionManager = staticCompositionLocalOf { SessionManager.instance }
val LocalRepositorySwitcher = staticCompositionLocalOf { RepositoryHelper.getSwitcher() }
