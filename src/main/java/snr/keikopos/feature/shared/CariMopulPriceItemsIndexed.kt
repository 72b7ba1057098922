/*
 * Draws one price-list row in a lazy list from the model at the given index. The row is tinted
 * when its index matches the shared selected index, uses a cached click handler, and is followed
 * by a divider unless it is the last row.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import snr.keikopos.models.MoPulPricelistModel

class CariMopulPriceItemsIndexed(
    private val items: List<Any?>,
    private val onItemClick: (MoPulPricelistModel) -> Unit,
    private val selectedIndexState: MutableIntState,
    private val mopulListState: MutableState<List<MoPulPricelistModel>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items must be a MoPulPricelistModel. Any other element, or null, makes
        // this cast throw.
        val item = items[index] as MoPulPricelistModel
        val isSelected = index == selectedIndexValue(selectedIndexState)
        // The selected row is tinted with the primary colour at 10% opacity. Other rows stay
        // transparent so the list background shows through.
        val containerColor =
            if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onItemClick, item) {
                        // The handler is rebuilt only when onItemClick or the item changes, so
                        // recompositions caused by selection changes reuse the same click lambda.
                        cariMopulPriceItemClick(onItemClick, item)
                    }
                ),
            color = containerColor
        ) {
            cariMopulPriceItemContent(item)
        }

        // The row count here comes from mopulListState, not items. With five models, indices 0 to
        // 3 get a divider and index 4 does not.
        if (index < mopulListValue(mopulListState).size - 1) {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
            )
        }
    }
}
