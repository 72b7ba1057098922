/*
 * Adapts a per-item span function into the (scope, index) form that a lazy grid calls.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class MasterMenuGridSpan(
    private val span: LazyGridItemSpanScope.(MasterMenuItem) -> GridItemSpan,
    private val items: List<MasterMenuItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * scope becomes the receiver of span, so the grid's LazyGridItemSpanScope values, such as
     * maxLineSpan, stay readable inside span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
