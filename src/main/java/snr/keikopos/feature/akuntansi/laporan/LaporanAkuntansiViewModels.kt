package snr.keikopos.feature.akuntansi.laporan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.feature.akuntansi.jurnal.firstOfMonth
import snr.keikopos.feature.akuntansi.jurnal.todayDateStr
import snr.keikopos.models.AkunModel
import snr.keikopos.models.BukuBesarModel
import snr.keikopos.models.JurnalModel
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Dispatchers.Main keeps state writes on the UI thread. SupervisorJob keeps one failed load from
 * cancelling the scope and the loads after it.
 */
private fun defaultScope() = CoroutineScope(Dispatchers.Main + SupervisorJob())

/** Profit and loss over the days [startDate]..[endDate] ("yyyy-MM-dd"). */
class LabaRugiViewModel(private val repositorySwitcher: RepositorySwitcher, private val scope: CoroutineScope = defaultScope()) {
    var startDate by mutableStateOf(firstOfMonth())
        private set
    var endDate by mutableStateOf(todayDateStr())
        private set
    var report by mutableStateOf<LabaRugiReport?>(null)
        private set

    init {
        load()
    }

    fun onPeriodChanged(start: String, end: String) {
        // Only the date part is kept, giving "yyyy-MM-dd" as the repository query expects.
        startDate = start.take(10)
        endDate = end.take(10)
        load()
    }

    fun load() {
        scope.launch { report = labaRugi(repositorySwitcher.jurnalRepository.getSaldoAkun(startDate, endDate)) }
    }
}

/** Balance sheet as of the end of [tanggal] ("yyyy-MM-dd"). */
class NeracaViewModel(private val repositorySwitcher: RepositorySwitcher, private val scope: CoroutineScope = defaultScope()) {
    var tanggal by mutableStateOf(todayDateStr())
        private set
    var report by mutableStateOf<NeracaReport?>(null)
        private set

    init {
        load()
    }

    fun onTanggalChanged(value: String) {
        tanggal = value.take(10)
        load()
    }

    fun load() {
        // A null start asks for balances from the first entry up to tanggal, which the balance
        // sheet needs.
        scope.launch { report = neraca(repositorySwitcher.jurnalRepository.getSaldoAkun(null, tanggal)) }
    }
}

/** One ledger line with the account's balance after it. */
data class BukuBesarLine(val jurnal: JurnalModel, val saldo: Double)

/** General ledger of one account (the connected cash account at first) over a date range. */
class BukuBesarViewModel(private val repositorySwitcher: RepositorySwitcher, private val scope: CoroutineScope = defaultScope()) {
    var akunList by mutableStateOf(emptyList<AkunModel>())
        private set
    var akun by mutableStateOf<AkunModel?>(null)
        private set
    var startDate by mutableStateOf(firstOfMonth())
        private set
    var endDate by mutableStateOf(todayDateStr())
        private set
    var ledger by mutableStateOf(BukuBesarModel())
        private set
    var showPicker by mutableStateOf(false)

    /** The lines with the running balance on the account's normal side. */
    val lines: List<BukuBesarLine>
        get() {
            // The balance starts at the opening balance and adds each line on the account's normal
            // side. For example, a credit-normal account opening at 500 goes to 700 after a 200
            // credit and to 650 after a 50 debit. With no account, the debit side is used.
            var saldo = ledger.saldoAwal
            val credit = akun?.saldoNormal == "K"
            return ledger.lines.map { l ->
                saldo += if (credit) l.kredit - l.debet else l.debet - l.kredit
                BukuBesarLine(l, saldo)
            }
        }

    val saldoAkhir: Double get() = lines.lastOrNull()?.saldo ?: ledger.saldoAwal

    init {
        scope.launch {
            akunList = repositorySwitcher.coaRepository.getAkunList()
            // The connected account coded "KAS" supplies kodeAkun, which is then matched against
            // the chart's kode. Without that match the first account is used; with an empty chart,
            // akun stays null.
            val kas = repositorySwitcher.coaRepository.getConnectedAccounts().firstOrNull { it.kode == "KAS" }?.kodeAkun
            akun = akunList.firstOrNull { it.kode == kas } ?: akunList.firstOrNull()
            load()
        }
    }

    fun onAkunSelected(value: AkunModel) {
        akun = value
        showPicker = false
        load()
    }

    fun onPeriodChanged(start: String, end: String) {
        startDate = start.take(10)
        endDate = end.take(10)
        load()
    }

    fun load() {
        // Nothing loads until an account is set.
        val kode = akun?.kode ?: return
        scope.launch { ledger = repositorySwitcher.jurnalRepository.getBukuBesar(kode, startDate, endDate) }
    }
}
