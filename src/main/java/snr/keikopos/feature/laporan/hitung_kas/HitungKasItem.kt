/*
 * Renders one row of a cash-count grid: a denomination card, an "X" label, an editable count field
 * and a read-only subtotal field. Each grid position maps to a pair that holds the denomination's
 * index in the view model's list along with the denomination itself. All edit, key and
 * keyboard-action handlers get that original index, not the grid position.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.successSoft

/**
 * Calling the invoke operator inside a lazy grid item block draws the row for a grid index. The
 * class only holds what each row needs.
 */
class HitungKasItem(
    private val items: List<Pair<Int, HitungKasViewModel.Denomination>>,
    private val viewModel: HitungKasViewModel,
    private val focusManager: FocusManager
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The grid index selects from items, while originalIndex points into
        // viewModel.denominations. For example, if items held only (3, d) and (5, e), grid index 1
        // resolves to original index 5, so the count entered there is tied to denomination 5.
        val (originalIndex, denom) = items[index]
        // IntrinsicSize.Min sets the row's height from its children, so the card's fillMaxHeight
        // stretches it to match the input fields.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The card has a fixed width of 90dp, so every row's denomination column lines up.
            Card(
                modifier = Modifier
                    .width(90.dp)
                    .fillMaxHeight(),
                shape = MaterialTheme.shapes.small,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) { denominationCardContent(denom) }

            Text(
                text = "X",
                Modifier.padding(horizontal = 8.dp)
            )

            // Weights 0.5 and 1 split the width left after the card, label and spacer in a 1:2
            // ratio with the subtotal field. The IME action is checked against the full
            // denominations list. With five denominations, only original index 4 shows Done, and
            // every other row shows Next.
            CommonCompactOutlinedInput(
                value = denom.count,
                onValueChange = onDenominationCountChange(viewModel, originalIndex),
                placeholder = "lbr",
                modifier = Modifier
                    .weight(0.5f)
                    .onPreviewKeyEvent(onDenominationKeyEvent(originalIndex, viewModel, focusManager)),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = if (originalIndex == viewModel.denominations.lastIndex) ImeAction.Done else ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onDone = clearFocusOnDone(focusManager),
                    onNext = moveFocusOnNext(focusManager)
                ),
                textAlign = TextAlign.End
            )

            Spacer(Modifier.width(CommonUiDimens.spacingSm))

            // Read-only field showing the subtotal for this denomination
            CommonCompactOutlinedInput(
                value = denom.total.formatThousandSeparator(),
                onValueChange = {},
                placeholder = "Nominal",
                fontWeight = FontWeight.ExtraBold,
                disabledContentColor = successSoft,
                readOnly = true,
                enabled = false,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End
            )
        }
    }
}
