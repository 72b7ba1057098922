/*
 * Lays out the journal processing screen. A view model built from the repository switcher and
 * session manager owns the date range, run state, progress, counts, errors and toast. The screen
 * renders that state and forwards clicks. Proses Jurnal starts a run and shows a loading state on
 * its button while isProcessing holds, and the cancel-auto-journal button is disabled for the same
 * time. The progress bar appears during and after a run, while the success and failure counts
 * appear only after it completes, with every error string listed below.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.util.BackHandler

/** Journal processing: a date range, the run with its progress, the result and the errors. */
@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed only on the switcher, so the session manager captured at creation is kept until the
    // switcher itself changes.
    val viewModel = remember(repositorySwitcher) { ProsesJurnalViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    BackHandler(enabled = true) { onBack() }

    Scaffold(
        topBar = { CommonTopAppBar(title = "Proses Jurnal", subtitle = "Jurnal otomatis dari transaksi", onBack = onBack) },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        CommonSurfaceCard(Modifier.padding(pv).padding(CommonUiDimens.spacingSm).fillMaxSize()) {
            Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // The text warns that processing replaces any automatic journals already in the
                // chosen range.
                Text(
                    "Penjualan, pembelian, retur, kas, biaya dan pembayaran pada rentang tanggal dijurnal lewat Connected Account. " +
                        "Jurnal otomatis yang sudah ada pada rentang itu diganti.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                    CommonInputDate(state.startDate, viewModel::onStartDateChanged, "Dari Tanggal", Modifier.weight(1f))
                    CommonInputDate(state.endDate, viewModel::onEndDateChanged, "Sampai Tanggal", Modifier.weight(1f))
                }
                CommonPrimaryButton("Proses Jurnal", viewModel::prosesJurnal, isLoading = state.isProcessing)
                // Disabled while processing, so a cancel cannot be started from this screen during
                // a run.
                OutlinedButton(
                    onClick = viewModel::batalkanJurnalAuto, enabled = !state.isProcessing, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    content = ProsesJurnalScreenButtons.batalkanJurnalAutoButtonContent
                )
                // Kept visible after completion, so the final progress and message stay on screen
                // next to the counts.
                if (state.isProcessing || state.isCompleted) {
                    // Progress is passed as a lambda, so the indicator reads the value when
                    // drawing. Material3 expects a fraction from 0 to 1.
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                    Text(state.progressMessage, style = MaterialTheme.typography.bodySmall)
                }
                if (state.isCompleted) {
                    Text("Berhasil: ${state.processedCount} transaksi", fontWeight = FontWeight.Bold)
                    // The failure count appears only when at least one item failed.
                    if (state.errorCount > 0) Text("Gagal: ${state.errorCount}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                // weight(1f) gives the error list the remaining height of the card, so a long list
                // scrolls inside it instead of pushing the buttons away.
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    items(state.errors) { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
