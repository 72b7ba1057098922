package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.feature.transaksi.penjualan.DEFAULT_PPN_RATE
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale

/** PPN of [harga] at [persen] percent; when [termasukPPN] the price already holds it. */
internal fun hitungPPN(harga: Double, persen: Double, termasukPPN: Boolean = false): Double =
    if (termasukPPN) harga - harga / (1 + persen / 100) else harga * persen / 100

/** Price per unit with PPN of [harga] for [qty] units; 0 without a quantity. */
internal fun hitungHargaSatuanPPN(harga: Double, qty: Double, persen: Double, termasukPPN: Boolean = false): Double =
    if (qty <= 0.0) 0.0 else (if (termasukPPN) harga else harga + hitungPPN(harga, persen)) / qty

/**
 * PPN calculator: a price without (or with) PPN, its quantity and the rate give the PPN and the
 * price of one unit with PPN. [onResult] gets (unit price with PPN, quantity).
 */
@Composable
fun CalculatorPPNScreen(
    onDismiss: () -> Unit,
    onResult: (Double, Double) -> Unit
) {
    val harga = remember { mutableStateOf("") }
    // An empty quantity counts as 1, its placeholder.
    val qty = remember { mutableStateOf("") }
    val persen = remember { mutableStateOf(formatCurrency(DEFAULT_PPN_RATE)) }
    val termasukPPN = remember { mutableStateOf(false) }
    val focusHarga = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }
    val focusPersen = remember { FocusRequester() }
    val h = harga.value.toDoubleLocale()
    val p = persen.value.toDoubleLocale()
    // A blank quantity reads as 1, matching the field's placeholder. Worked example: harga 10000,
    // qty 2, persen 11, not inclusive gives (10000 + 1100) / 2 = 5550. With harga 11100 and the
    // switch on, the result is also 11100 / 2 = 5550.
    val q = qty.value.ifBlank { "1" }.toDoubleLocale()
    val hasil = hitungHargaSatuanPPN(h, q, p, termasukPPN.value)
    // A quantity of 0 or less makes this do nothing, so a typed "0" never reaches onResult; hasil
    // would be 0 there anyway.
    val apply = { if (q > 0) onResult(hasil, q) }

    // The price field takes focus at open only when a hardware keyboard is present.
    LaunchedEffect(Unit) { if (AppState.isHardwareKeyboardAvailable()) focusHarga.requestFocus() }

    CalculatorLayout(
        "Kalkulator PPN", "Harga satuan termasuk PPN", onDismiss, apply, "Harga Satuan + PPN", hasil,
        extra = {
            CommonCompactSwitch(checked = termasukPPN.value, onCheckedChange = { termasukPPN.value = it }, text = "Harga sudah termasuk PPN")
            Row(modifier = Modifier.fillMaxWidth()) {
                Text("PPN", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // The PPN shown is for the whole price as entered, not per unit, and it follows
                // the inclusive switch. At persen 11, harga 11100 inclusive gives 1100.
                Text(formatCurrency(hitungPPN(h, p, termasukPPN.value)), style = MaterialTheme.typography.bodyMedium)
            }
        }
    ) {
        CalculatorNumberField(harga, "Harga", focusHarga) { focusQty.requestFocus() }
        CalculatorNumberField(qty, "Qty", focusQty, placeholder = "1") { focusPersen.requestFocus() }
        // Enter on the last field applies, just as the confirm action does.
        CalculatorNumberField(persen, "PPN (%)", focusPersen, grouped = false) { apply() }
    }
}
