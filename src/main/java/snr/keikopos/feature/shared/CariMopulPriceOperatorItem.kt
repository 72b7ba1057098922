/*
 * Draws one operator chip in a lazy row of operators. The chip reads the operator name at the
 * given index and compares it with the selected-operator state. It then shows either a filled
 * primary button or an outlined button tinted by pickColorForKey. Each click handler is built once
 * through remember and receives the coroutine scope, the repository and all the shared state
 * holders. Both handlers therefore see the same operator, refresh, type, search, list and
 * selection state as the rest of the screen.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.repository.MopulPrepaidRepository

class CariMopulPriceOperatorItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val mopulRepo: MopulPrepaidRepository,
    private val selectedOperatorState: MutableState<String>,
    private val isRefreshingState: MutableState<Boolean>,
    private val tipeListState: MutableState<List<String>>,
    private val searchInputState: MutableState<String?>,
    private val selectedTipeState: MutableState<String?>,
    private val operatorListState: MutableState<List<String>>,
    private val mopulListState: MutableState<List<MoPulPricelistModel>>,
    private val selectedIndexState: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items must be a String operator name, otherwise this cast throws.
        val op = items[index] as String
        // This colour is computed on every composition but is only used by the outlined button for
        // unselected operators.
        val color = pickColorForKey(op)
        // Selection is decided by matching names, so two entries with the same name would both
        // show as selected.
        val isSelected = selectedOperatorValue(selectedOperatorState) == op
        if (isSelected) {
            // The remember keys are only scope and mopulRepo, so the state holders captured here
            // are fixed until one of those two objects changes.
            val onClick = remember(scope, mopulRepo) {
                cariMopulPriceOperatorSelectClick(
                    selectedOperatorState,
                    scope,
                    mopulRepo,
                    isRefreshingState,
                    tipeListState,
                    searchInputState,
                    selectedTipeState,
                    operatorListState,
                    mopulListState,
                    selectedIndexState
                )
            }
            // The selected operator is shown filled with primary and onPrimary colours, so it
            // stands apart from the coloured outlines of the others.
            CommonCompactButton(
                text = op,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                onClick = onClick
            )
        } else {
            // The operator name is part of the key because this handler is built for one operator.
            // If this index later shows a different operator, a new handler is created.
            val onClick = remember(op, scope, mopulRepo) {
                cariMopulPriceOperatorOutlinedClick(
                    op,
                    selectedOperatorState,
                    scope,
                    mopulRepo,
                    isRefreshingState,
                    tipeListState,
                    searchInputState,
                    selectedTipeState,
                    operatorListState,
                    mopulListState,
                    selectedIndexState
                )
            }
            // Unselected operators use the per-name colour, so the same operator keeps the same
            // outline colour across recompositions.
            CommonCompactOutlinedButton(
                text = op,
                color = color,
                onClick = onClick
            )
        }
    }
}
