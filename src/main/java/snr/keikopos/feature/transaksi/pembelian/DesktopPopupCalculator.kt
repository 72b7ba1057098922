/*
 * Lets the user type a sum in a dialog and hand its result to the caller. DesktopPopupCalculator
 * evaluates the typed text again on each recomposition and enables its buttons only when the text
 * gives a number. The evaluator is a recursive-descent parser over one shared position. sum calls
 * product, product calls factor, and factor calls back into sum for brackets, so operator
 * precedence follows the depth of the calls.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale

/**
 * A small calculator over the screen: [value] is the expression typed so far (numbers as typed in
 * the app, "1.500,5"; + - * / x : and brackets), kept by the caller through [onValueChange].
 * "OK" (Enter) hands the result to [onCalcJumlah]; "Pakai" (Ctrl+Enter) hands it to
 * [onCalcContinue] and leaves the calculator open. Escape closes it.
 */
@Composable
fun DesktopPopupCalculator(
    onDismiss: () -> Unit,
    onCalcJumlah: (Double) -> Unit,
    onCalcContinue: (Double) -> Unit,
    value: String,
    title: String,
    onValueChange: (String) -> Unit,
    isWideScreen: Boolean
) {
    // Null means the text does not parse yet. That disables Pakai and OK and shows the error line
    // instead of a result.
    val result = evaluateCalculatorExpression(value)
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the dialog enters composition and puts the cursor in the
    // input.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            Column(
                modifier = Modifier.padding(16.dp).then(if (isWideScreen) Modifier.width(360.dp) else Modifier.fillMaxWidth()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Escape and Ctrl+Enter are caught before the field sees them and are consumed.
                // Any other key, plain Enter included, is left to the field.
                CommonCompactOutlinedInput(
                    value = value,
                    onValueChange = onValueChange,
                    label = "Hitung",
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
                            onDismiss(); true
                        } else if (e.type == KeyEventType.KeyDown && e.key == Key.Enter && e.isCtrlPressed) {
                            // Ctrl+Enter is consumed even when the result is null, so the key
                            // never reaches the field.
                            result?.let(onCalcContinue); true
                        } else false
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { result?.let(onCalcJumlah) }),
                    textAlign = TextAlign.End
                )
                Text(
                    text = result?.let { "= ${formatCurrency(it)}" } ?: "Rumus tidak lengkap",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.headlineSmall,
                    color = if (result == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    CommonCompactOutlinedButton(text = "Batal", onClick = onDismiss)
                    // None of the buttons except Batal calls onDismiss here, so whether Pakai or
                    // OK closes the dialog is up to the caller's callback.
                    CommonCompactOutlinedButton(text = "Pakai", onClick = { result?.let(onCalcContinue) }, enabled = result != null)
                    CommonCompactButton(text = "OK", onClick = { result?.let(onCalcJumlah) }, enabled = result != null)
                }
            }
        }
    }
}

/**
 * The value of a calculator expression: numbers in the app's style ('.' groups thousands, ','
 * starts decimals), + - * / (also x and :), brackets and a leading minus; multiplication and
 * division before addition. Blank gives 0; anything else that does not parse, or a division by
 * zero, gives null.
 */
internal fun evaluateCalculatorExpression(text: String): Double? {
    // Whitespace is dropped, and x and : become * and /, so "2 x 3" reads as "2*3". lowercase
    // makes 'X' count as well.
    val s = text.filterNot { it.isWhitespace() }.lowercase().replace('x', '*').replace(':', '/')
    // Blank text counts as 0, not null, so an empty field shows a formatted zero and can be
    // confirmed.
    if (s.isEmpty()) return 0.0
    var pos = 0

    fun number(): Double? {
        val start = pos
        while (pos < s.length && (s[pos].isDigit() || s[pos] == '.' || s[pos] == ',')) pos++
        return if (pos == start) null else s.substring(start, pos).toDoubleLocale()
    }

    // lateinit lets factor refer to sum before sum is assigned, which the bracket case needs. sum
    // is assigned further down, before its first call.
    lateinit var sum: () -> Double?

    fun factor(): Double? = when {
        pos >= s.length -> null
        // A minus applies to the next factor only. So "-2*3" is (-2)*3 = -6, and "--2" is 2.
        s[pos] == '-' -> { pos++; factor()?.let { -it } }
        s[pos] == '(' -> {
            pos++
            sum()?.takeIf { pos < s.length && s[pos] == ')' }?.also { pos++ }
        }
        else -> number()
    }

    fun product(): Double? {
        var acc = factor() ?: return null
        while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
            val op = s[pos++]
            val right = factor() ?: return null
            // Division by zero gives null instead of infinity, so "6/0" shows "Rumus tidak
            // lengkap".
            if (op == '/' && right == 0.0) return null
            // Operators within a product apply left to right, so "8/2*2" is (8/2)*2 = 8.
            acc = if (op == '*') acc * right else acc / right
        }
        return acc
    }

    sum = {
        var acc = product()
        while (acc != null && pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
            val op = s[pos++]
            val right = product()
            acc = if (right == null) null else if (op == '+') acc + right else acc - right
        }
        acc
    }

    // Text left over after a complete sum makes the result null, so "2+3)" fails at ')'. A
    // trailing operator, as in "2+", fails because product finds no factor.
    return sum()?.takeIf { pos == s.length }
}
