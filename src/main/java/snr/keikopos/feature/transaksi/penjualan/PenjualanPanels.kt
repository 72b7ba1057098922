/*
 * Renders the body of the sale screen from a PenjualanState and sends every edit, click and focus
 * change to PenjualanViewModel methods, so the view model owns all values and each change reaches
 * the screen as a new state. The wide layout puts item entry and the cart on the left and the
 * customer, optional PPOB panel and payment on the right. The narrow layout shows customer, entry
 * and cart, and leaves payment to MobilePaymentSection and the StickySummary bar. ItemEntry,
 * CustomerSection and PembayaranPanel are shared by both layouts. Each input attaches a
 * FocusRequester handed in by the caller and reports its FocusTarget when focused, so the view
 * model always knows which field holds the focus.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanCartTable
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CurrencyText
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency

// The body of the sale screen: item entry, cart, customer, PPOB and payment.

/** The field takes [requester] and reports to the view model when it gets the focus, as [target]. */
private fun Modifier.tracked(requester: FocusRequester, viewModel: PenjualanViewModel, target: PenjualanState.FocusTarget) =
    focusRequester(requester).onFocusChanged { if (it.isFocused) viewModel.onFocusChanged(target) }

/**
 * One shared options value for the numeric fields. KeyboardType.Number only selects the soft
 * keyboard and does not filter typed characters, so the view model handlers still receive raw
 * text.
 */
private val numberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number)

/** Wide layout: entry and cart on the left; customer, PPOB and payment on the right. */
@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    serviceTFV: TextFieldValue,
    onServiceChange: (TextFieldValue) -> Unit,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    onScanClick: () -> Unit,
    onCustomerScanClick: () -> Unit,
) {
    // Weights are relative, so the left pane gets 62% and the right column 38% of the width left
    // after the 8.dp spacing.
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(Modifier.weight(0.62f).fillMaxHeight(), shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ItemEntry(state, viewModel, kodeFocusRequester, qtyFocusRequester, hargaFocusRequester, discFocusRequester, satuanFocusRequester, onScanClick)
                // weight(1f) gives the cart all the height not taken by the entry row and the hint
                // line, which keeps the hint pinned at the bottom however many items there are.
                PenjualanCartTable(state.cartItems, viewModel::openEditItem, viewModel::removeCartItem, Modifier.weight(1f))
                // This is text only. Nothing in this composable binds the keys it lists.
                Text(
                    "F1 Riwayat · F2 Batal · F3/+ Edit · F4 Customer · F5 Cari Barang · F6 Kas Keluar · F7 Kas Masuk · F9 Pending · F10 Simpan Pending · F11 Diskon · F12 Bayar",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline
                )
            }
        }
        // The right column scrolls because the expanded PPOB panel and the card fields can make it
        // taller than the window. This scroll position is the only state remembered in this file.
        Column(Modifier.weight(0.38f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomerSection(state, viewModel, customerFocusRequester, onCustomerScanClick)
            // The PPOB panel needs both the caller's showPpobPanel flag and the state's
            // isPpobExpanded. Either one off hides it.
            if (showPpobPanel && state.isPpobExpanded) {
                Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
                    PpobContent(state, viewModel, serviceTFV, onServiceChange, noHpFocusRequester)
                }
            }
            // isMobile is left at its default of false here, so the "Daftar Pending" button never
            // shows in the wide layout.
            PembayaranPanel(
                state, viewModel, isDesktop, discAkhirFocusRequester, bankFocusRequester, noKartuFocusRequester,
                cardFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester
            )
        }
    }
}

/** Narrow layout: entry, customer and cart; payment comes from the summary bar. */
@Composable
fun PenjualanPortraitContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    onScanClick: () -> Unit,
    onCustomerScanClick: () -> Unit,
) {
    // The narrow layout has no payment panel. The cart takes the remaining height under the
    // customer and entry sections.
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CustomerSection(state, viewModel, customerFocusRequester, onCustomerScanClick)
        ItemEntry(state, viewModel, kodeFocusRequester, qtyFocusRequester, hargaFocusRequester, discFocusRequester, satuanFocusRequester, onScanClick)
        PenjualanCartTable(state.cartItems, viewModel::openEditItem, viewModel::removeCartItem, Modifier.weight(1f))
    }
}

/**
 * The item entry block has a code/barcode field with search and scan buttons, the name of the
 * active item, then qty, unit, price, optional discount and the add button. Each field reports its
 * own FocusTarget when it gains focus.
 */
@Composable
private fun ItemEntry(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    onScanClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The code field is disabled while a scan is being processed, so typing cannot
            // interleave with the scan result.
            CommonCompactOutlinedInput(
                value = state.kodeInput, onValueChange = viewModel::onKodeInputChange, label = "Kode / Barcode",
                modifier = Modifier.weight(1f).tracked(kodeFocusRequester, viewModel, PenjualanState.FocusTarget.Kode),
                enabled = !state.isScanProcessing
            )
            IconButton(onClick = viewModel::openFindBarang) { Icon(Icons.Default.Search, "Cari Barang (F5)") }
            IconButton(onClick = onScanClick) { Icon(Icons.Default.QrCodeScanner, "Scan") }
        }
        // Shown only while an item is active. The item's kode stands in when nama is null.
        state.activeBarang?.let { Text(it.nama ?: it.kode, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(
                value = state.qtyInput, onValueChange = viewModel::onQtyInputChange, label = "Qty",
                modifier = Modifier.width(90.dp).tracked(qtyFocusRequester, viewModel, PenjualanState.FocusTarget.Qty),
                keyboardOptions = numberKeyboard, textAlign = TextAlign.End
            )
            // Units with a null satuan are dropped from the options. The dropdown takes the
            // requester through its own focusRequester parameter, so it reports focus with
            // onFocusChanged directly instead of through tracked.
            CommonExposedDropdown(
                selectedValue = state.selectedSatuan, label = "Satuan", options = state.availableSatuan.mapNotNull { it.satuan },
                onValueChange = viewModel::onSatuanSelected, modifier = Modifier.width(150.dp).onFocusChanged {
                    if (it.isFocused) viewModel.onFocusChanged(PenjualanState.FocusTarget.Satuan)
                }, focusRequester = satuanFocusRequester
            )
            // Price stays read-only unless manualPrice is on. ThousandSeparatorTransformation only
            // changes what is displayed; hargaInput keeps the unformatted text.
            CommonCompactOutlinedInput(
                value = state.hargaInput, onValueChange = viewModel::onHargaInputChange, label = "Harga",
                modifier = Modifier.weight(1f).tracked(hargaFocusRequester, viewModel, PenjualanState.FocusTarget.Harga),
                readOnly = !state.manualPrice, keyboardOptions = numberKeyboard,
                visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
            )
            // With autoDisc on, the discount field is not composed, so discFocusRequester is
            // attached to nothing. Focus must not be requested on it while autoDisc is on.
            if (!state.autoDisc) {
                CommonCompactOutlinedInput(
                    value = state.itemDiscInput, onValueChange = viewModel::onItemDiscInputChange, label = "Diskon",
                    modifier = Modifier.width(110.dp).tracked(discFocusRequester, viewModel, PenjualanState.FocusTarget.Disc),
                    keyboardOptions = numberKeyboard, visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
                )
            }
            // Adds whatever the entry fields currently hold. Validation happens in addItemToCart,
            // not here.
            Button(onClick = viewModel::addItemToCart) { Text("Tambah") }
        }
    }
}

/**
 * The customer card has a code field (F4) with search, add and scan buttons, then the customer
 * name, any receivable, and the transaction number with its location.
 */
@Composable
private fun CustomerSection(state: PenjualanState, viewModel: PenjualanViewModel, customerFocusRequester: FocusRequester, onCustomerScanClick: () -> Unit) {
    Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CommonCompactOutlinedInput(
                    value = state.customerKode, onValueChange = viewModel::onCustomerKodeChange, label = "Customer (F4)",
                    modifier = Modifier.weight(1f).tracked(customerFocusRequester, viewModel, PenjualanState.FocusTarget.Customer)
                )
                IconButton(onClick = viewModel::openFindCustomer) { Icon(Icons.Default.Search, "Cari Customer") }
                IconButton(onClick = viewModel::openAddCustomer) { Icon(Icons.Default.PersonAdd, "Tambah Customer") }
                IconButton(onClick = onCustomerScanClick) { Icon(Icons.Default.QrCodeScanner, "Scan Customer") }
            }
            Text(state.customerNama, fontWeight = FontWeight.SemiBold)
            // The receivable line is hidden only when the balance is exactly 0.0. Negative
            // balances are shown too.
            if (state.customerSaldo != 0.0) Text("Piutang: ${formatCurrency(state.customerSaldo)}", style = MaterialTheme.typography.bodySmall)
            Text("No. ${state.noTrx} · Lokasi ${state.selectedLokasi}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}

/** Totals, final discount, cash, card (EDC) and the change, then Simpan, Cetak and Pending. */
@Composable
fun PembayaranPanel(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    isMobile: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Totals come ready-made from the state; this panel only formats them and feeds the discount,
    // cash and card inputs back to the view model.
    Surface(modifier, shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SummaryLine("Subtotal", state.subtotal)
            // The item discount is passed negated, so a discountTotal of 5000 is shown as
            // formatCurrency(-5000.0). The line is hidden when the discount is zero.
            if (state.discountTotal != 0.0) SummaryLine("Diskon item", -state.discountTotal)
            CommonCompactOutlinedInput(
                value = state.discAkhirInput, onValueChange = viewModel::onDiscAkhirChange, label = "Diskon akhir (F11)",
                modifier = Modifier.fillMaxWidth().tracked(discAkhirFocusRequester, viewModel, PenjualanState.FocusTarget.DiscAkhir),
                keyboardOptions = numberKeyboard, visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
            )
            // The PPN rate goes through formatCurrency as well, then gets a "%" suffix. The line
            // appears only when the tax amount is nonzero.
            if (state.ppnAmount != 0.0) SummaryLine("PPN ${formatCurrency(state.ppnRate)}%", state.ppnAmount)
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Total Bayar", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                CurrencyText(state.totalBayar, MaterialTheme.typography.headlineSmall, MaterialTheme.colorScheme.primary)
            }
            CommonCompactOutlinedInput(
                value = state.cashInput, onValueChange = viewModel::onCashInputChange, label = "Tunai (F12)",
                modifier = Modifier.fillMaxWidth().tracked(cashFocusRequester, viewModel, PenjualanState.FocusTarget.Cash),
                keyboardOptions = numberKeyboard, visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
            )
            CommonCompactSwitch(state.isCardPayment, viewModel::onCardPaymentChange, "Kartu / EDC")
            // Bank, card number and card amount are composed only while card payment is on. Their
            // three focus requesters are unattached otherwise, under the same rule as the item
            // discount field.
            if (state.isCardPayment) {
                CommonExposedDropdown(
                    selectedValue = state.selectedBank, label = "Bank EDC", options = state.availableBanks,
                    onValueChange = viewModel::onBankChange, modifier = Modifier.fillMaxWidth().onFocusChanged {
                        if (it.isFocused) viewModel.onFocusChanged(PenjualanState.FocusTarget.Bank)
                    }, focusRequester = bankFocusRequester
                )
                CommonCompactOutlinedInput(
                    value = state.nomorKartu, onValueChange = viewModel::onNomorKartuChange, label = "No. Kartu",
                    modifier = Modifier.fillMaxWidth().tracked(noKartuFocusRequester, viewModel, PenjualanState.FocusTarget.NoKartu)
                )
                CommonCompactOutlinedInput(
                    value = state.cardInput, onValueChange = viewModel::onCardInputChange, label = "Jumlah Kartu",
                    modifier = Modifier.fillMaxWidth().tracked(cardFocusRequester, viewModel, PenjualanState.FocusTarget.Card),
                    keyboardOptions = numberKeyboard, visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A negative kembali is a shortfall. For example, kembali = -2000.0 shows "Kurang"
                // and 2000 in the error colour, while 0.0 or more shows "Kembali" in the normal
                // colour.
                Text(if (state.kembali < 0) "Kurang" else "Kembali", Modifier.weight(1f))
                CurrencyText(
                    kotlin.math.abs(state.kembali), MaterialTheme.typography.titleLarge,
                    if (state.kembali < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
            }
            // All three buttons call savePendingTransaction and differ only in isUnfinished and
            // autoPrint. All are disabled while isSaving, so a second click cannot start another
            // save.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(
                    onClick = { viewModel.savePendingTransaction(isUnfinished = false, autoPrint = false) },
                    enabled = !state.isSaving,
                    modifier = Modifier.weight(1f).tracked(simpanFocusRequester, viewModel, PenjualanState.FocusTarget.Simpan)
                ) { Text("Simpan") }
                Button(
                    onClick = { viewModel.savePendingTransaction(isUnfinished = false, autoPrint = true) },
                    enabled = !state.isSaving,
                    modifier = Modifier.weight(1f).tracked(cetakFocusRequester, viewModel, PenjualanState.FocusTarget.Cetak)
                ) { Text(if (isDesktop) "Cetak (F5)" else "Cetak") }
                // Pending passes isUnfinished = true and leaves autoPrint at the function's
                // default.
                OutlinedButton(
                    onClick = { viewModel.savePendingTransaction(isUnfinished = true) },
                    enabled = !state.isSaving,
                    modifier = Modifier.weight(1f).tracked(pendingFocusRequester, viewModel, PenjualanState.FocusTarget.Pending)
                ) { Text("Pending") }
            }
            // Only the mobile sheet gets a button to the pending list.
            if (isMobile) OutlinedButton(onClick = viewModel::openPendingList, modifier = Modifier.fillMaxWidth()) { Text("Daftar Pending") }
        }
    }
}

/** The payment panel as the narrow layout's sheet shows it. */
@Composable
fun MobilePaymentSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
) = PembayaranPanel(
    state, viewModel, isDesktop, discAkhirFocusRequester, bankFocusRequester, noKartuFocusRequester, cardFocusRequester,
    cashFocusRequester, simpanFocusRequester, cetakFocusRequester, pendingFocusRequester, isMobile = true
)

/** The narrow layout's bottom bar: items, total and the pay button. */
@Composable
fun StickySummary(state: PenjualanState, onPay: () -> Unit) {
    // The bottom bar of the narrow layout shows the item count, the total to pay and the pay
    // button.
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // This counts cart lines, not quantities, so one line with qty 3 shows "1 item".
                Text("${state.cartItems.size} item", style = MaterialTheme.typography.labelMedium)
                CurrencyText(state.totalBayar, MaterialTheme.typography.titleLarge, MaterialTheme.colorScheme.primary)
            }
            // Paying is disabled while the cart is empty. Otherwise the button just calls onPay,
            // which the caller supplies.
            Button(onClick = onPay, enabled = state.cartItems.isNotEmpty()) { Text("Bayar") }
        }
    }
}

/**
 * A label stretched across the row with the formatted amount at the right edge. Negative amounts
 * are passed through to formatCurrency as they are.
 */
@Composable
private fun SummaryLine(label: String, amount: Double) {
    Row {
        Text(label, Modifier.weight(1f))
        Text(formatCurrency(amount))
    }
}
