/*
 * Applies pinch-zoom and drag gestures to three shared preview states. The scale is multiplied by
 * each gesture's zoom factor, and the offsets add up the pan, each clamped to a fixed range.
 */
package snr.keikopos.hardware

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomTransformHandler(
    private val previewScale: MutableFloatState,
    private val previewOffsetX: MutableFloatState,
    private val previewOffsetY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Centroid and rotation are ignored.
        detectTransformGestures { _, pan, zoom, _ ->
            if (zoom != 1f) {
                // For example, a scale of 3.0 pinched by 2.0 would give 6.0 but is clamped to 5.
                previewScale.floatValue =
                    (previewScale.floatValue * zoom).coerceIn(
                        0.5f,
                        5f
                    )
            }
            // The pan is added unscaled, and each offset stays within ±500 pixels.
            previewOffsetX.floatValue =
                (previewOffsetX.floatValue + pan.x).coerceIn(-500f, 500f)
            previewOffsetY.floatValue =
                (previewOffsetY.floatValue + pan.y).coerceIn(-500f, 500f)
        }
    }
}
