/*
 * Wraps composable content in a Material3 light colour scheme. It sets primary, white text on
 * primary, secondary, tertiary and error from the theme colours; every other slot keeps
 * lightColorScheme's defaults.
 */
package snr.keikopos

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import snr.keikopos.theme.SecondaryGold
import snr.keikopos.theme.White
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.primary

/** The app's Material3 theme: a light scheme built on the colours in [snr.keikopos.theme]. */
@Composable
fun ProvideKeikoPOSTheme(content: @Composable () -> Unit) {
    // Only the content passed in sees these colours through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primary,
            onPrimary = White,
            secondary = SecondaryGold,
            tertiary = neonAqua,
            error = errorSoft,
        ),
        content = content,
    )
}
