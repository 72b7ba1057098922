/*
 * Renders the landscape purchase-entry screen: a left panel (65% of the width) for picking a
 * location, entering a barcode or name, and then qty, unit and HPP, and a right panel (35%) with
 * the added items, totals and draft or submit buttons, plus a barcode scanner dialog. Everything
 * shown is read from PembelianState. Every edit goes to PembelianViewModel, and the screen keeps
 * no data of its own. Keyboard focus is driven by the state's focusTarget, so the view model moves
 * the cursor along barcode, qty, unit and HPP by changing that value. Dialogs, drafts and submit
 * are left to callbacks supplied by the caller.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.tools.scanner.BarcodeScannerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.ThousandSeparatorTransformation

/**
 * Each callback defaults to a no-op, so a caller that leaves one out gets a button or icon that
 * does nothing when pressed.
 */
@Composable
fun PembelianLandscapeContent(
  state: PembelianState,
  viewModel: PembelianViewModel,
  onShowScanner: () -> Unit = {},
  onShowCameraCapture: () -> Unit = {},
  onShowCalcHarga: () -> Unit = {},
  onShowCalcPPN: () -> Unit = {},
  onSaveDraft: () -> Unit = {},
  onShowDraftList: () -> Unit = {},
  onSubmit: () -> Unit = {}
) {
  // Each requester is remembered so the same instance survives recomposition and stays bound to
  // its field through focusRequester. The qty, unit and HPP requesters are attached only while a
  // barang is selected, so the QTY, SATUAN and HPP targets assume selectedBarang is set.
  val barcodeFocus = remember { FocusRequester() }
  val qtyFocus = remember { FocusRequester() }
  val satuanFocus = remember { FocusRequester() }
  val hppFocus = remember { FocusRequester() }

  // The effect is keyed on focusTarget, so it runs only when the value changes. Setting QTY while
  // it is already QTY does not move focus again, and the view model has to pass through a
  // different value first.
  LaunchedEffect(state.focusTarget) {
    println("DEBUG: [PembelianLandscape] LaunchedEffect triggered -> State: ${state.focusTarget}")
    when (state.focusTarget) {
      PembelianState.FocusTarget.BARCODE -> barcodeFocus.requestFocus()
      PembelianState.FocusTarget.QTY -> qtyFocus.requestFocus()
      PembelianState.FocusTarget.SATUAN -> satuanFocus.requestFocus()
      PembelianState.FocusTarget.HPP -> hppFocus.requestFocus()
      PembelianState.FocusTarget.NONE -> {}
    }
  }

  // ── LANDSCAPE LAYOUT ─────────────────────────────────────────────────────────
  Row(
    modifier = Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .padding(CommonUiDimens.spacingSm)
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null, // Agar tidak ada efek indikasi (kotak/lingkaran) saat ditekan
      ) {
        // Taps on the bare background close any open dropdown. Taps handled by child controls do
        // not reach this handler.
        viewModel.setDropdownExpanded(false)
      },
    horizontalArrangement = Arrangement.spacedBy(2.dp)
  ) {
    // ===== A. Panel Utama (Weight 0.65f) =====
    Column(modifier = Modifier.weight(0.65f).fillMaxHeight(),verticalArrangement = Arrangement.spacedBy(2.dp)) {
      // The location, barcode and name sit in one row of weighted children. With the location
      // dropdown shown, the weights 0.2, 0.5 and 1.5 split the row into about 9%, 23% and 68%.
      // Without it, barcode and name split 1:3.
      Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        // Input Utama Pojok Kanan Atas + Dropdown Lokasi + Nama Barang
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
          // Dropdown Lokasi
          if (state.listLokasi.size > 1) {
            // The location dropdown is shown only when there are at least two locations, so with
            // zero or one there is nothing to choose. Options and the value passed to
            // setSelectedLokasi are location kode strings. Handlers are wrapped in
            // remember(viewModel) so the same lambda is reused across recompositions and is
            // rebuilt only for a new view model.
            CommonExposedDropdown(
              selectedValue = state.selectedLokasi,
              onValueChange = remember(viewModel) { { viewModel.setSelectedLokasi(it) } },
              options = state.listLokasi.map { it.kode },
              label = "Lok",
              modifier = Modifier.weight(0.2f), // Weight disesuaikan (0.2f)
              fontSize = 14
            )
          }

          // Kolom Barcode / Nama (Weight 0.5f)
          CommonCompactOutlinedInput(
            value = state.inputKodeBrg,
            onValueChange = remember(viewModel) { { viewModel.handleBarcodeChange(it) } },
            label = "Barcode / Nama Barang (F5)",
            modifier = Modifier
              .weight(0.5f)
              .focusRequester(barcodeFocus)
              .onPreviewKeyEvent(remember(viewModel) { viewModel::onBarcodeKeyEvent }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            trailingIcon = {
              Row(verticalAlignment = Alignment.CenterVertically) {
                // Tombol Tambah Barang Baru (+)
                IconButton(
                  onClick = remember(viewModel) { { openAddBarang(viewModel) } },
                  modifier = Modifier.size(30.dp)
                ) {
                  // The plus icon inside the barcode field calls the same openAddBarang as the
                  // search action and the button beside the name.
                  Icon(
                    imageVector = Icons.Default.AddCircle,
                    contentDescription = "Tambah Barang Baru",
                    tint = MaterialTheme.colorScheme.primary
                  )
                }

                // Tombol Scan Kamera
                IconButton(
                  onClick = onShowScanner,
                  modifier = Modifier.size(30.dp)
                ) {
                  // This icon only calls the caller's onShowScanner. The dialog below opens on
                  // state.isCameraOpen, not on this callback directly.
                  Icon(
                    imageVector = Icons.Default.PhotoCamera,
                    contentDescription = "Buka Kamera (F5)",
                    tint = MaterialTheme.colorScheme.primary
                  )
                }
              }
            },
            keyboardActions = KeyboardActions(
              onSearch = remember(viewModel) {
                {
                  // Pressing search calls openAddBarang first and then asks for focus on QTY. The
                  // scanner path below uses the same order.
                  openAddBarang(viewModel)
                  viewModel.updateFocusTarget(PembelianState.FocusTarget.QTY)
                }
              }
            ),
          )

          // The name field and its add button share the remaining weighted space of the row.
          Row(modifier = Modifier.weight(1.5f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The name field is display-only and shows an empty string when no barang is selected.
            CommonCompactOutlinedInput(
              value = state.selectedBarang?.nama ?: "",
              onValueChange = remember { { } }, // Read-only: perubahan diabaikan
              label = "Nama Barang",
              modifier = Modifier.weight(1f),
              readOnly = true
            )

            // This button calls the same handler as the plus icon in the barcode field.
            IconButton(
              onClick = remember(viewModel) { { openAddBarang(viewModel) } },
              modifier = Modifier.padding(top = 10.dp)
            ) {
              Icon(
                imageVector = Icons.Default.AddCircle,
                contentDescription = "Tambah Barang",
                tint = MaterialTheme.colorScheme.primary
              )
            }
          }
        }

        // The qty, unit and HPP row exists only after a barang is chosen. Inside this branch,
        // selectedBarang is used without a null check.
        if (state.selectedBarang != null) {
          Column(modifier = Modifier.padding(top = CommonUiDimens.spacingSm)) {
            // The qty and HPP fields show an empty string for 0.0 instead of "0". Raw typed text
            // is passed to setInputQty and setInputHPP. ThousandSeparatorTransformation changes
            // only how the digits are displayed. Next on qty moves focus to SATUAN.
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
              // Indikator QTY
              CommonCompactOutlinedInput(
                value = if (state.inputQty == 0.0) "" else snr.keikopos.global.formatInputNumber(state.inputQty),
                onValueChange = remember(viewModel) { { viewModel.setInputQty(it) } },
                label = "Qty",
                modifier = Modifier
                  .weight(0.5f)
                  .focusRequester(qtyFocus)
                  .onPreviewKeyEvent(remember(viewModel) { viewModel::onQtyKeyEvent }),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = remember(viewModel) { { viewModel.updateFocusTarget(PembelianState.FocusTarget.SATUAN) } }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
              )

              // Indikator Satuan
              val opts = (listOf(state.selectedBarang.satuan ?: "") + state.listMultiPrice.mapNotNull { it.satuan })
                .filter { it.isNotBlank() }.distinct()
              // Unit options are the barang's base unit followed by each multi-price unit, with
              // blanks dropped and duplicates reduced to their first occurrence. For example, base
              // "PCS" with multi-price units PCS, BOX and null gives [PCS, BOX]. A null base unit
              // becomes "" and is filtered out. Next moves focus to HPP.
              CommonExposedDropdown(
                selectedValue = state.satuan2 ?: "",
                onValueChange = remember(viewModel) { { viewModel.setSatuan(it) } },
                options = opts,
                label = "Satuan",
                modifier = Modifier.weight(0.5f),
                onNext = remember(viewModel) { { viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP) } },
                focusRequester = satuanFocus
              )

              // Done on the HPP keyboard and the TAMBAH icon both call addItem(viewModel), so both
              // add the item the same way.
              Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Indikator HPP
                CommonCompactOutlinedInput(
                  value = if (state.inputHPP == 0.0) "" else snr.keikopos.global.formatInputNumber(state.inputHPP),
                  onValueChange = remember(viewModel) { { viewModel.setInputHPP(it) } },
                  label = "HPP",
                  modifier = Modifier
                    .weight(1f)
                    .focusRequester(hppFocus)
                    .onPreviewKeyEvent(remember(viewModel) { viewModel::onHppKeyEvent }),
                  keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                  keyboardActions = KeyboardActions(onDone = remember(viewModel) { { addItem(viewModel) } }),
                  visualTransformation = ThousandSeparatorTransformation(),
                  textAlign = TextAlign.End
                )

                // The two calculator icons only call the caller's callbacks, and the third calls
                // addItem.
                Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                  CommonIconButton(Icons.Default.Calculate, onClick = onShowCalcHarga, tint = MaterialTheme.colorScheme.tertiary, contentDescription = "Calc Harga")
                  CommonIconButton(Icons.Default.Functions, onClick = onShowCalcPPN, tint = MaterialTheme.colorScheme.secondary, contentDescription = "Calc PPN")
                  CommonIconButton(Icons.Default.AddCircle, onClick = remember(viewModel) { { addItem(viewModel) } }, tint = MaterialTheme.colorScheme.primary, contentDescription = "TAMBAH")
                }
              }
            }
          }
        }
      }
    }

    // ===== B. Panel Ringkasan & Tombol (Weight 0.35f) =====
    Column(
      modifier = Modifier.weight(0.35f).fillMaxHeight().background(MaterialTheme.colorScheme.surface).padding(CommonUiDimens.spacingMd),
      verticalArrangement = Arrangement.SpaceBetween
    ) {
      Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),horizontalAlignment = Alignment.End) {
        // The header uses fixed column widths plus one weighted name column. The two spacers leave
        // untitled gaps between HPP and Jumlah and after Jumlah.
        Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp)) {
          Text("No.", modifier = Modifier.width(40.dp))
          Text("Kode", modifier = Modifier.width(100.dp))
          Text("Nama Barang", modifier = Modifier.weight(1f))
          Text("Qty", modifier = Modifier.width(50.dp), textAlign = TextAlign.Center)
          Text("HPP", modifier = Modifier.width(90.dp), textAlign = TextAlign.End)
          Spacer(modifier = Modifier.width(55.dp))
          Text("Jumlah", modifier = Modifier.width(120.dp), textAlign = TextAlign.End)
          Spacer(modifier = Modifier.width(32.dp))
        }
        // asReversed gives a reversed view of selectedItems, so the last element in the list is
        // drawn at the top. Items are keyed by id, so ids must be unique within the list.
        val listReversed = state.selectedItems.asReversed()
        // weight(1f) gives the list the height left over in this column, and it scrolls within
        // that space.
        LazyColumn(modifier = Modifier.weight(1f),userScrollEnabled = true) {
          items(
            items = listReversed,
            key = { it.id }
          ) { item ->
            pembelianItemRow(item, viewModel, isTablet = true)
          }
        }
        // Totals are formatted here and not computed. itemCount, totalAll and totalAllPPN come
        // ready-made from the state.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(text = "TOTAL ITEM", style = mcsNetMedium.bodyLarge, fontWeight = FontWeight.Bold)
        Text(text = snr.keikopos.global.formatNumber(state.itemCount), style = mcsNetMedium.headlineSmall, color = MaterialTheme.colorScheme.primary)
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(text = "TOTAL", style = mcsNetMedium.bodyLarge, fontWeight = FontWeight.Bold)
        Text(text = snr.keikopos.global.formatRupiah(state.totalAll), style = mcsNetMedium.headlineSmall, color = MaterialTheme.colorScheme.primary)
        Text(text = "PPN")
        Text(text = snr.keikopos.global.formatRupiah(state.totalAllPPN), style = mcsNetMedium.headlineSmall, color = MaterialTheme.colorScheme.primary)

      }
      // Because the parent column uses SpaceBetween, these buttons are pushed to the bottom of the
      // panel and the summary stays at the top.
      Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        ButtonTemaPrimary(
          text = "Save Draft",
          icon = Icons.Default.Save,
          onClick = onSaveDraft
        )
        ButtonTemaSecondary(
          text = "Lihat Draft",
          icon = Icons.Default.History,
          onClick = onShowDraftList
        )
        ButtonTemaSuccess(
          text = "SUBMIT",
          icon = Icons.Default.Check,
          onClick = onSubmit,
        )
      }
    } //Column(
  }// [END] Row main

  // ── MODAL ────────────────────────────────────────────────────────────────────
  if (state.isCameraOpen) {
    // On a scan, the dialog is closed and the code is written to the input before the delayed
    // steps run. Dismissing without a scan only closes the dialog.
    BarcodeScannerDialog(
      onDismiss = { viewModel.setCameraOpen(false) },
      onBarcodeScanned = { barcode: String ->
        viewModel.setCameraOpen(false)
        viewModel.setInputKodeBrg(barcode)
        // Beri delay sedikit agar modal tertutup sebelum fokus pindah
        viewModel.viewModelScope.launch {
          // The coroutine runs in viewModelScope rather than a composition scope, so the delayed
          // openAddBarang call and the move to QTY still happen if this screen leaves composition
          // during the 200 ms.
          kotlinx.coroutines.delay(200)
          openAddBarang(viewModel)
          viewModel.updateFocusTarget(PembelianState.FocusTarget.QTY)
        }
      })
  }

}
