package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale

/** Price per unit of [total] for [qty] units after [diskonPersen] percent off; 0 without a quantity. */
internal fun hitungHargaSatuan(total: Double, qty: Double, diskonPersen: Double = 0.0): Double =
    if (qty <= 0.0) 0.0 else total * (1 - diskonPersen / 100) / qty

/**
 * Price calculator: the price of a whole pack, its quantity and a discount give the price of one
 * unit. [onResult] gets (unit price, quantity).
 */
@Composable
fun CalculatorHargaScreen(
    onDismiss: () -> Unit,
    onResult: (Double, Double) -> Unit
) {
    // Each field keeps only the digits and comma the user typed; nothing is parsed until the next
    // recomposition reads it.
    val total = remember { mutableStateOf("") }
    // An empty quantity counts as 1, its placeholder.
    val qty = remember { mutableStateOf("") }
    val diskon = remember { mutableStateOf("") }
    val focusTotal = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }
    val focusDiskon = remember { FocusRequester() }
    // An empty Qty becomes "1", so e.g. a blank field gives 1.0, while a typed "0" gives 0.0 and
    // the result falls to 0.
    val q = qty.value.ifBlank { "1" }.toDoubleLocale()
    // Worked example: total typed 120000, qty 12, diskon 10 gives 120000 × (1 − 10/100) / 12 =
    // 9000 per unit.
    val hasil = hitungHargaSatuan(total.value.toDoubleLocale(), q, diskon.value.toDoubleLocale())
    // Only a positive quantity is passed on; with qty 0 both Enter on the last field and Gunakan
    // do nothing and the calculator stays open.
    val apply = { if (q > 0) onResult(hasil, q) }

    // The first field takes focus at start only when a hardware keyboard is present; otherwise no
    // field is focused until tapped.
    LaunchedEffect(Unit) { if (AppState.isHardwareKeyboardAvailable()) focusTotal.requestFocus() }

    // Gunakan runs apply, and Batal and the header's close both run onDismiss.
    CalculatorLayout("Kalkulator Harga", "Harga satuan dari harga total", onDismiss, apply, "Harga Satuan", hasil) {
        CalculatorNumberField(total, "Harga Total", focusTotal) { focusQty.requestFocus() }
        CalculatorNumberField(qty, "Qty", focusQty, placeholder = "1") { focusDiskon.requestFocus() }
        // The percentage is shown without thousands grouping; Enter here applies the result
        // instead of moving on.
        CalculatorNumberField(diskon, "Diskon (%)", focusDiskon, grouped = false) { apply() }
    }
}

/** Title, the fields, the result line and the Batal / Gunakan buttons of a calculator. */
@Composable
internal fun CalculatorLayout(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    onApply: () -> Unit,
    resultLabel: String,
    result: Double,
    extra: @Composable () -> Unit = {},
    fields: @Composable () -> Unit
) {
    // Stacks the header, the caller's fields, the optional extra rows, the result line and the
    // buttons, in that order.
    Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
        LocalHeaderSection(title, subtitle, onDismiss)
        fields()
        extra()
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(resultLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // The result goes through formatCurrency, so the unit price is displayed in the app's
            // money format.
            Text(formatCurrency(result), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs, Alignment.End)) {
            CommonCompactOutlinedButton(text = "Batal", onClick = onDismiss)
            CommonCompactButton(text = "Gunakan", onClick = onApply)
        }
    }
}

/** A number field typed the Indonesian way; Enter runs [onEnter]. */
@Composable
internal fun CalculatorNumberField(
    state: MutableState<String>,
    label: String,
    focusRequester: FocusRequester,
    grouped: Boolean = true,
    placeholder: String? = null,
    onEnter: () -> Unit
) {
    // Input is cut to digits and commas, so pasting "1.500,5" leaves "1500,5" and a minus sign
    // cannot be entered; any dots on screen come only from ThousandSeparatorTransformation. Next
    // and Done both run onEnter.
    CommonCompactOutlinedInput(
        value = state.value,
        onValueChange = { v -> state.value = v.filter { it.isDigit() || it == ',' } },
        label = label,
        placeholder = placeholder,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { onEnter() }, onDone = { onEnter() }),
        visualTransformation = if (grouped) ThousandSeparatorTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        textAlign = TextAlign.End,
    )
}
