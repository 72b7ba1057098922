package snr.keikopos.shared.repository

/** Progress of one sync run: [completedCount] of [totalCount] table steps are done. */
data class SyncProgress(
    val totalCount: Int = 0,
    val completedCount: Int = 0
)
