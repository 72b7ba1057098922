package snr.keikopos.db

import io.ktor.client.HttpClient
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BoundedDeviceRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SettingRepository
import snr.keikopos.shared.repository.StockRepository
import snr.keikopos.shared.repository.SyncRepository
import snr.keikopos.shared.repository.UserRepository

/** Hands out the app's [RepositorySwitcher] over [DatabaseHelper.database] and its repositories. */
object RepositoryHelper {
    /**
     * Volatile so the unlocked read in getSwitcher sees a switcher set under the lock by another
     * thread. Null until first use, and again after resetSwitcher.
     */
    @Volatile private var current: RepositorySwitcher? = null

    /** The app's switcher; made on first use with the session's mode and server URLs. */
    fun getSwitcher(): RepositorySwitcher =
        current ?: synchronized(this) { current ?: RepositorySwitcher().also { current = it } }

    /** A new app switcher that reaches the server with [client] at [baseUrl] (sync) and [rootUrl] (auth). */
    fun getSwitcher(client: HttpClient, baseUrl: String, rootUrl: String): RepositorySwitcher = synchronized(this) {
        // Replaces whatever switcher was current, so every later getter and repository read uses
        // this one.
        RepositorySwitcher(RepoContext(DatabaseHelper.database, client, baseUrl, rootUrl)).also { current = it }
    }

    /** Forgets the switcher, so the next one follows changed settings. */
    fun resetSwitcher() = synchronized(this) { current = null }

    /**
     * Each read builds a new repository over the switcher current at that moment, so a reset or a
     * new switcher takes effect on the next read. A repository kept from an earlier read stays on
     * the old context.
     */
    val syncRepository: SyncRepository get() = SyncRepository(getSwitcher().repoContext)
    /**
     * User, barang and lokasi repositories come from the switcher itself rather than being built
     * here.
     */
    val userRepository: UserRepository get() = getSwitcher().userRepository
    val settingRepository: SettingRepository get() = SettingRepository(getSwitcher().repoContext)
    val stockRepository: StockRepository get() = StockRepository(getSwitcher().repoContext)
    val boundedDeviceRepository: BoundedDeviceRepository get() = BoundedDeviceRepository(getSwitcher().repoContext)

    fun getBarangRepository(): BarangRepository = getSwitcher().barangRepository
    fun getLokasiRepository(): LokasiRepository = getSwitcher().lokasiRepository
}
