package snr.keikopos.global

import androidx.compose.runtime.compositionLocalOf

/** Whether the surrounding window counts as a wide screen; a window provides it from [AppState]. */
val localIsWideScreen = compositionLocalOf { false }
