package snr.keikopos.global

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft

/** How serious a toast message is; it decides the toast's colour. */
enum class ToastLevel { Info, Success, Warning, Danger }

/** A snackbar coloured by [level], for use as a SnackbarHost's snackbar. */
@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    // The when has no else branch, so adding a level fails to compile until the level has a
    // colour.
    val containerColor = when (level) {
        ToastLevel.Info -> primary
        ToastLevel.Success -> successSoft
        ToastLevel.Warning -> orangeMaterial
        ToastLevel.Danger -> errorSoft
    }
    // Text and action are always white, so every container colour must contrast with white.
    Snackbar(
        snackbarData = data,
        modifier = Modifier.padding(8.dp),
        containerColor = containerColor,
        contentColor = Color.White,
        actionColor = Color.White,
    )
}
