/*
 * Builds the landscape entry bar for one purchase line as a sideways-scrolling row of field
 * groups. Each group reads from PembelianState and sends edits to PembelianViewModel, either
 * directly or through top-level helpers such as checkBarang, onQtyChange, onSatuanChange,
 * onHPPChange and addItem. The usual order is to look up an item by scanner, search or typed id,
 * then set quantity, unit and purchase price, and finally press Done on the price to add the line.
 * Each field is tagged with a PembelianState.FocusTarget, and focus moves by updating the view
 * model's target rather than through a local FocusRequester.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.toDoubleLocale

// Landscape input bar of the purchase screen; the scanner itself is opened by the caller.
@Composable
fun PembelianLandscapeContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onShowScanner: () -> Unit,
) {
    // Each field group is its own LazyRow item, so on narrow landscape widths the bar scrolls
    // sideways instead of squeezing the fixed field widths.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            horizontal = 12.dp,
            vertical = 6.dp
        ),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The scan and search buttons share one item, so they always scroll together and sit ahead
        // of the id field as the two lookup routes.
        item {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The scanner is only requested here. onShowScanner decides how it opens.
                IconButton(
                    onClick = onShowScanner,
                    content = {
                        Icon(
                            Icons.Default.QrCode,
                            contentDescription = "Scan QR",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                )

                // Opens item search through the view model, as an alternative to typing an id.
                CommonIconButton(
                    icon = Icons.Default.Search,
                    onClick = {
                        openFindBarang(viewModel)
                    },
                    size = 48.dp,
                    padding = 12.dp,
                )
            }

        }

        item {
            // With Arrangement.SpaceBetween, extra space is spread between items only while the
            // whole bar fits on screen. Once the row scrolls there is no leftover space, so this 8
            // dp end padding is the only gap between groups.
            Row(
                modifier = Modifier.padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Done runs checkBarang, so typing an id alone does nothing until the keyboard
                // action fires.
                FocusOutlinedTextField(
                    value = state.barang.id_barang,
                    onValueChange = { txt -> viewModel.onIdBarangChange(txt) },
                    focusTarget = PembelianState.FocusTarget.IdBarang,
                    label = { Text("Id Barang") },
                    imeAction = ImeAction.Done,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            checkBarang(viewModel)
                        }
                    ),
                    modifier = Modifier
                        .width(150.dp)
                )
            }
        }

        // Unlike the id field, this group has no keyboard action, so Done on the name field
        // triggers nothing here.
        item {
            Row(
                modifier = Modifier.padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                // Edits are dropped here, so this field always shows the name held in
                // state.barang, which is set by the item lookup rather than by typing.
                FocusOutlinedTextField(
                    value = state.barang.nama_barang,
                    onValueChange = {},
                    focusTarget = PembelianState.FocusTarget.Nama,
                    label = { Text("Nama Barang") },
                    imeAction = ImeAction.Done,
                    modifier = Modifier
                        .width(150.dp)
                )
            }
        }

        // Qty and Satuan share one item so they scroll together and stay side by side.
        item {
            Row(
                modifier = Modifier.padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                FocusOutlinedTextField(
                    value = Utils.formatDouble(state.barang.qty),
                    onValueChange = { txt ->
                        onQtyChange(viewModel, txt.toDoubleLocale())
                    },
                    focusTarget = PembelianState.FocusTarget.Qty,
                    label = { Text("Qty") },
                    imeAction = ImeAction.Next,
                    keyboardActions = KeyboardActions(
                        onNext = {
                            viewModel.updateFocusTarget(PembelianState.FocusTarget.Satuan)
                        }
                    ),
                    modifier = Modifier
                        .padding(8.dp)
                        .width(70.dp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    )
                )

                // The options come from state.satuanList, while the label shows the current item's
                // nm_satuan_default. A choice takes effect only through onSatuanChange, so the
                // shown unit changes only when that call updates state.barang.
                ExposedDropdown(
                    items = state.satuanList,
                    selectedText = state.barang.nm_satuan_default,
                    focusTarget = PembelianState.FocusTarget.Satuan,
                    onItemSelected = { onSatuanChange(viewModel, it) },
                    label = { Text("Satuan") },
                    modifier = Modifier
                        .padding(8.dp)
                        .width(100.dp),
                )
            }
        }

        // This is the last group in the bar, and its Done action finishes the entry sequence.
        item {
            Row(
                modifier = Modifier.padding(end = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                FocusOutlinedTextField(
                    value = Utils.formatCurrency(state.barang.hpp).toString(),
                    onValueChange = { txt -> onHPPChange(viewModel, txt.toDoubleLocale()) },
                    focusTarget = PembelianState.FocusTarget.Hpp,
                    label = { Text("Harga Beli") },
                    imeAction = ImeAction.Done,
                    keyboardActions = KeyboardActions(
                        onDone = {
                            addItem(viewModel)
                        }
                    ),
                    modifier = Modifier
                        .width(200.dp),
                    readOnly = state.isHargaHppReadOnly,
                )
            }
        }
    }
}
