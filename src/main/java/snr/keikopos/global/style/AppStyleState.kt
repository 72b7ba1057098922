package snr.keikopos.global.style

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/** The style variant in use, held as Compose state so readers recompose when it changes. Material until set. */
object AppStyleState {
    private val _currentVariant = mutableStateOf(StyleVariant.Material)

    /**
     * Read-only State outside this object, so only the object itself can change the variant.
     */
    val currentVariantState: State<StyleVariant> get() = _currentVariant
}
