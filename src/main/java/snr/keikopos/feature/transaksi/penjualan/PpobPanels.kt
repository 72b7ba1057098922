/*
 * Draws the PPOB part of the sale screen in two forms, both built from the same PenjualanState:
 * the service list, the postpaid flag, the destination number and the processing flag. The inline
 * panel calls the view model itself. The hub only emits action strings, which handlePpobAction
 * turns into the same view model calls, so a new hub string needs a matching branch there. The
 * chosen service lives in a TextFieldValue that the caller owns; the dropdown and the chips read
 * it, and handlePpobAction writes it.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown

// PPOB (pulsa, data, token, bills) in the sale screen: the inline panel and the mobile hub.

/** Service, destination number and product; prepaid is bought at once, postpaid shows the bill first. */
@Composable
fun PpobContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    layananTFV: TextFieldValue,
    onLayananTFVChange: (TextFieldValue) -> Unit,
    noHpFocusRequester: FocusRequester,
) {
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("PPOB · ${state.selectedCategory}", fontWeight = FontWeight.SemiBold)
        // The bar shows while a PPOB request runs; the same flag disables the Proses and Cek
        // Tagihan buttons.
        if (state.isMopulProcessing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The options are the first element of each availableServices pair. A choice is passed up
        // as a new value with the cursor after its last character: "PLN" gives TextRange(3). This
        // panel does not tell the view model; the caller does that through onLayananTFVChange.
        CommonExposedDropdown(
            selectedValue = layananTFV.text, label = "Layanan", options = state.availableServices.map { it.first },
            onValueChange = { onLayananTFVChange(TextFieldValue(it, TextRange(it.length))) }, modifier = Modifier.fillMaxWidth()
        )
        CommonCompactOutlinedInput(
            value = state.noHpInput, onValueChange = viewModel::onNoHpChange,
            label = if (state.isPostpaidCategory) "No. Pelanggan (F2)" else "No. Tujuan (F2)",
            modifier = Modifier.fillMaxWidth().focusRequester(noHpFocusRequester).onFocusChanged {
                // Only gaining focus is reported; losing it is not, so the view model keeps NoHp
                // as the target until another field reports focus.
                if (it.isFocused) viewModel.onFocusChanged(PenjualanState.FocusTarget.NoHp)
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // Postpaid needs only the customer number and a bill check, so it shows no product code
        // field.
        if (state.isPostpaidCategory) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = viewModel::openPostpaidList, modifier = Modifier.weight(1f)) { Text("Layanan Tagihan") }
                Button(onClick = viewModel::checkPostpaidBill, enabled = !state.isMopulProcessing, modifier = Modifier.weight(1f)) { Text("Cek Tagihan") }
            }
        } else {
            CommonCompactOutlinedInput(
                value = state.kodePulsaInput, onValueChange = viewModel::onKodePulsaChange, label = "Kode Produk",
                modifier = Modifier.fillMaxWidth()
            )
            // The name and price appear only while the typed code still equals the chosen item's
            // code. Picking "S10" and then editing the code to "S1" hides the line until the codes
            // match again.
            state.selectedPrepaidItem?.takeIf { it.kode == state.kodePulsaInput }?.let {
                Text("${it.nama.orEmpty()} · ${snr.keikopos.global.formatCurrency(it.harga)}", style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = viewModel::openPrepaidList, modifier = Modifier.weight(1f)) { Text("Produk") }
                OutlinedButton(onClick = viewModel::openFindMopul, modifier = Modifier.weight(1f)) { Text("Cari Harga") }
                Button(onClick = viewModel::processPrepaid, enabled = !state.isMopulProcessing, modifier = Modifier.weight(1f)) { Text("Proses") }
            }
        }
        // The result line appears only after a non-blank serial number has been set.
        if (state.sn.isNotBlank()) {
            Text("Terakhir: ${state.tujuan} · ${state.status} · SN ${state.sn}", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The PPOB hub of the narrow layout's sheet: the services as chips and the lists. It reports
 * what was chosen through [onAction]: "service:<name>", "prepaid_list", "postpaid_list",
 * "find_price", "process" or "close_sheet".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PpobHubPanel(
    state: PenjualanState,
    onAction: (String) -> Unit,
    noHpFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Layanan PPOB", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected only when serviceTFV's text equals its name exactly. A click
            // sends "service:" plus the name.
            state.availableServices.forEach { (name, _) ->
                FilterChip(selected = serviceTFV.value.text == name, onClick = { onAction("service:$name") }, label = { Text(name) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (state.isPostpaidCategory) {
                OutlinedButton(onClick = { onAction("postpaid_list") }, modifier = Modifier.weight(1f)) { Text("Layanan Tagihan") }
            } else {
                OutlinedButton(onClick = { onAction("prepaid_list") }, modifier = Modifier.weight(1f)) { Text("Produk") }
                OutlinedButton(onClick = { onAction("find_price") }, modifier = Modifier.weight(1f)) { Text("Cari Harga") }
            }
        }
        // The hub has no number field of its own; it shows noHpInput, or a hint to fill the F2
        // field when that is blank.
        Text(
            if (state.noHpInput.isBlank()) "Isi nomor tujuan di kolom No. Tujuan (F2)" else "Tujuan: ${state.noHpInput}",
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label follows the postpaid flag, just as the "process" branch of
            // handlePpobAction picks checkPostpaidBill or processPrepaid.
            Button(onClick = { onAction("process") }, enabled = !state.isMopulProcessing, modifier = Modifier.weight(1f)) {
                Text(if (state.isPostpaidCategory) "Cek Tagihan" else "Proses")
            }
            // handlePpobAction has no branch for "close_sheet", so there it does nothing; closing
            // is left to whoever receives onAction.
            OutlinedButton(onClick = { onAction("close_sheet") }, modifier = Modifier.weight(1f)) {
                Text("Tutup")
            }
        }
    }
}

/** Carries out a PPOB hub [action] (see [PpobHubPanel]); a service choice also updates [serviceTFV]. */
internal fun handlePpobAction(viewModel: PenjualanViewModel, action: String, serviceTFV: MutableState<TextFieldValue>) {
    // Any string that matches no branch, such as an unknown action, falls through and does
    // nothing.
    when {
        action.startsWith("service:") -> {
            // Only the leading prefix is removed, so "service:PLN" gives "PLN" and later colons in
            // a name are kept.
            val name = action.removePrefix("service:")
            // The field is updated before the view model is told, so the chip shows as selected
            // even if onServiceSelect changes the category.
            serviceTFV.value = TextFieldValue(name, TextRange(name.length))
            viewModel.onServiceSelect(name)
        }
        action == "prepaid_list" -> viewModel.openPrepaidList()
        action == "postpaid_list" -> viewModel.openPostpaidList()
        action == "find_price" -> viewModel.openFindMopul()
        // The branch reads viewModel.state when the action arrives, not the state the hub was
        // drawn from.
        action == "process" -> if (viewModel.state.isPostpaidCategory) viewModel.checkPostpaidBill() else viewModel.processPrepaid()
    }
}
