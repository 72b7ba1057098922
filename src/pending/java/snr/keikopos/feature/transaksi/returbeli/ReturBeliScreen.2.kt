/*
 * Renders the purchase-return screen from the single state flow of ReturBeliViewModel, switching
 * between a history list and an entry form according to state.showList. Every user action is
 * forwarded to the view model, and the screen only reads state back, so visibility of each dialog
 * and of each view comes from state flags. Errors shown in the snackbar are cleared automatically
 * after two seconds, but only while state.isPopupActive is true.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens

@Composable
fun ReturBeliScreen(
    viewModel: ReturBeliViewModel,
    onBack: () -> Unit
) {
    val state by viewModel.state.collectAsState()
    // Created at screen level rather than inside the form, so the form's scroll position is kept
    // while the history list is shown and restored when toggling back.
    val scrollState = rememberScrollState()

    // Keyed on state.error, so a new error arriving within the two seconds cancels the pending
    // delay and restarts the timer; when isPopupActive is false the error is not cleared here.
    LaunchedEffect(state.error) { 
        if (state.error != null && state.isPopupActive) {
            delay(2000)
            viewModel.clearError()
        }
    }

    // Each dialog flag is checked independently, so several dialogs can be composed at once if
    // more than one flag is true.
    if (state.showQtyDialog) QtyInputDialog(state, viewModel)
    // The same popup composable serves create, confirm and cancel; only the format object taken
    // from the view model differs.
    if (state.showCreateDraftDialog) com.keikopos.utility.ComputeButtonPopup(
        viewModel.createDraftFormat,
        viewModel
    )
    if (state.showConfirmDraftDialog) com.keikopos.utility.ComputeButtonPopup(
        viewModel.confirmDraftFormat,
        viewModel
    )
    if (state.showCancelDialog) com.keikopos.utility.ComputeButtonPopup(
        viewModel.cancelFormat,
        viewModel
    )

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { ErrorSnackbarHost(state.error) },
        topBar = {
            CommonTopBarGradient {
                TopAppBar(
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                    title = {
                        Column {
                            // The title reflects the current mode: "Riwayat Retur Beli" for the
                            // list and "Retur Beli" for the form.
                            Text(
                                if (state.showList) "Riwayat Retur Beli" else "Retur Beli",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            // The transaction number from returHead is shown only in form mode,
                            // under the title.
                            if (!state.showList) {
                                Text(
                                    state.returHead.noTrx,
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        // From the history list, back returns to the form instead of leaving the screen
                        IconButton(onClick = { if (state.showList) viewModel.toggleView() else onBack() }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                "Back",
                                tint = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                    },
                    actions = {
                        if (state.showList) {
                            // Both action buttons call toggleView; only the label and icon depend
                            // on the current mode.
                            CommonCompactOutlinedButton("INPUT BARU", { viewModel.toggleView() }, icon = Icons.Default.Add)
                        } else {
                            CommonCompactOutlinedButton("RIWAYAT", { viewModel.toggleView() }, icon = Icons.AutoMirrored.Filled.List)
                        }
                        Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    }
                )
            }
        }
    ) { p ->
        Column(
            Modifier
                .padding(p)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxSize()
        ) {
            if (state.showList) {
                com.keikopos.utility.globalOutlinedCard(Modifier.fillMaxSize()) {
                    // A tapped history entry is passed to selectHistory first and then the view
                    // toggles, so the form opens after the selection has been sent to the view
                    // model.
                    ReturBeliList(state, viewModel) { viewModel.selectHistory(it); viewModel.toggleView() }
                }
            } else {
                // The form receives the screen-level scroll state created above.
                ReturBeliForm(state, viewModel, scrollState)
            }
        }
    }
}
