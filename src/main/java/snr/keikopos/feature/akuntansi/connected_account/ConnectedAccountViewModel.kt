package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AkunModel
import snr.keikopos.models.ConnectedAccountModel
import snr.keikopos.shared.repository.RepositorySwitcher

data class ConnectedAccountState(
    val list: List<ConnectedAccountModel> = emptyList(),
    val akunList: List<AkunModel> = emptyList(),
    /** The kind of transaction whose account is being picked; null: no picker open. */
    val editing: ConnectedAccountModel? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success
)

/** Connected accounts: the account each kind of transaction (sales, cash, …) posts to. */
class ConnectedAccountViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    private val repository get() = repositorySwitcher.coaRepository

    var state by mutableStateOf(ConnectedAccountState())
        private set

    init {
        load()
    }

    fun load() {
        scope.launch { state = state.copy(list = repository.getConnectedAccounts(), akunList = repository.getAkunList()) }
    }

    fun onEdit(item: ConnectedAccountModel?) {
        state = state.copy(editing = item)
    }

    /** Sets the account of the kind being edited to [akun]. */
    fun onAkunPicked(akun: AkunModel) {
        val item = state.editing ?: return
        state = state.copy(editing = null)
        scope.launch {
            repository.setConnectedAccount(item.kode, akun.kode)
            state = state.copy(toastMessage = "${item.nama} → ${akun.kode} ${akun.nama} disimpan", toastLevel = ToastLevel.Success)
            load()
            scope.launch { runCatching { repository.uploadUnsynced() } }
        }
    }

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }
}
