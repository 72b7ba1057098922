/*
 * Scales everything composed inside ResponsiveScaleBox by swapping in a density multiplied by a
 * factor derived from the available width, so dp sizes follow the screen width while the font
 * scale stays as it was. The factor is recomputed from maxWidth, in dp, whenever the constraints
 * change.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val currentWidth = maxWidth.value
        // Scale relative to a baseline width per device class, clamped to a narrow range
        val scaleFactor: Float = when {
            currentWidth >= 1024f -> {
                val baselineDesign = 1920f
                val rawScale = currentWidth / baselineDesign
                // Only 60% of the deviation from the 1920 baseline is applied; for example, 1280
                // gives raw 0.667, damped 0.8, clamped to 0.9.
                val dampedScale = 1.0f + (rawScale - 1.0f) * 0.6f
                dampedScale.coerceIn(0.9f, 1.1f)
            }
            currentWidth >= 600f -> {
                val baselineTablet = 800f
                val rawScale = currentWidth / baselineTablet
                (1.0f + (rawScale - 1.0f) * 0.7f).coerceIn(0.85f, 1.15f)
            }
            else -> {
                val baselineMobile = 438f
                val rawScale = currentWidth / baselineMobile
                // Phone widths are not damped; for example, 390 gives 0.89, clamped to 0.9.
                rawScale.coerceIn(0.9f, 1.2f)
            }
        }

        val density = LocalDensity.current

        // An exact factor of 1.0 leaves the inherited density untouched.
        if (scaleFactor != 1.0f) {
            val scaledDensity = Density(
                density = density.density * scaleFactor,
                fontScale = density.fontScale
            )

            CompositionLocalProvider(LocalDensity provides scaledDensity) {
                content()
            }
        } else {
            content()
        }
    }
}
