package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile
import java.time.LocalDate

/** The cashier recap screen's state: the day and cashier chosen, and the recap of them. */
class RekapKasirViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher
) {
    /**
     * A getter, so each load uses the database of the repository context current at that moment.
     */
    private val db get() = repositorySwitcher.repoContext.db
    /**
     * State is written on the main thread. SupervisorJob keeps one failed load from cancelling the
     * ones after it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var tanggal by mutableStateOf(LocalDate.now().toString())
        private set
    /** The cashier of the recap; empty for all cashiers. Starts at the signed-in user. */
    var userId by mutableStateOf(sessionManager.userId ?: "")
        private set
    var users by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set
    var rekap by mutableStateOf<RekapKasir?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Only the date part is kept, and every change reloads.
     */
    fun onTanggalChange(value: String) { tanggal = value.take(10); load() }

    fun onUserChange(value: String) { userId = value; load() }

    /** Reads the recap of the chosen day and cashier again. */
    fun load() {
        scope.launch {
            isLoading = true
            try {
                // Users and the recap are read together, and both are assigned only when both
                // reads succeed. A failure keeps the earlier values.
                val (u, r) = withContext(Dispatchers.IO) { db.userDao().getActiveUsers().map { it.userId to it.userName } to buildRekapKasir(db, tanggal, userId) }
                users = u
                rekap = r
            } catch (e: Exception) {
                logToFile("RekapKasir", "Gagal memuat rekap: ${e.message}")
            } finally {
                // The flag is cleared on failure too.
                isLoading = false
            }
        }
    }

    /** The recap computed now, without touching the screen state. */
    suspend fun currentRekap(): RekapKasir = withContext(Dispatchers.IO) { buildRekapKasir(db, tanggal, userId) }
}
