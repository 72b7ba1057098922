package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.rekap_kasir.buildRekapKasir
import snr.keikopos.shared.repository.RepositorySwitcher
import java.time.LocalDate

/** Cash count by denomination, compared with the cash the day's recap says the drawer holds. */
class HitungKasViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher
) {
    /** One banknote or coin value with the number of pieces counted ([count] as typed). */
    data class Denomination(val nominal: Double, val count: String = "") {
        /**
         * An empty or non-numeric count counts as zero pieces. For example, nominal 50000 with
         * count "3" gives 150000.
         */
        val total: Double get() = nominal * (count.toLongOrNull() ?: 0L)
    }

    val denominations = mutableStateListOf(
        *listOf(100000.0, 50000.0, 20000.0, 10000.0, 5000.0, 2000.0, 1000.0, 500.0, 200.0, 100.0).map { Denomination(it) }.toTypedArray()
    )

    /** Cash the recap expects for today and the signed-in cashier; null until [loadExpected]. */
    var kasSeharusnya by mutableStateOf<Double?>(null)
        private set

    val totalKas: Double get() = denominations.sumOf { it.total }

    /** Counted minus expected: below zero the drawer is short. */
    val selisih: Double get() = totalKas - (kasSeharusnya ?: 0.0)

    /** Keeps only the digits of [value] as the count at [index]. */
    fun onCountChange(index: Int, value: String) {
        // Non-digits are dropped and at most six digits are kept, so "1a2" becomes "12" and a
        // count never exceeds 999999.
        denominations[index] = denominations[index].copy(count = value.filter { it.isDigit() }.take(6))
    }

    fun reset() {
        denominations.indices.forEach { denominations[it] = denominations[it].copy(count = "") }
    }

    suspend fun loadExpected(tanggal: String = LocalDate.now().toString()) {
        kasSeharusnya = withContext(Dispatchers.IO) {
            // Without a signed-in user the id is empty, and the expected cash is then the recap of
            // every cashier.
            buildRekapKasir(repositorySwitcher.repoContext.db, tanggal, sessionManager.userId ?: "").kasSeharusnya
        }
    }
}
