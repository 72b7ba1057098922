package snr.keikopos.shared.repository

import snr.keikopos.db.RepositoryHelper

/** The server-wide settings (table `setting`), downloaded by the sync. */
class SettingRepository(private val ctx: RepoContext = RepositoryHelper.getSwitcher().repoContext) {
    /**
     * The value stored under [key], or null when no such setting has been downloaded.
     */
    fun getValueByKey(key: String): String? =
        ctx.db.query("SELECT value FROM setting WHERE key = ?", key) { it.getString(1) }.firstOrNull()
}
