/*
 * Turns vertical scroll events, such as mouse-wheel steps, into changes of a shared preview scale.
 * It keeps reading pointer events in an endless loop for as long as the pointer-input coroutine
 * runs.
 */
package snr.keikopos.hardware

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomScrollHandler(
    private val previewScale: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Scroll) {
                    // Only the first pointer change of the event is read.
                    val change = event.changes.first()
                    val delta = change.scrollDelta
                    // Purely horizontal scrolls leave the scale untouched.
                    if (delta.y != 0f) {
                        // Scaling is multiplicative, so one step with delta.y 1 turns 1.0 into
                        // 0.95 and a step with -1 gives 1.05, clamped to 0.5–5.
                        previewScale.floatValue =
                            (previewScale.floatValue * (1f - delta.y * 0.05f)).coerceIn(
                                0.5f,
                                5f
                            )
                    }
                }
            }
        }
    }
}
