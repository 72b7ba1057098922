package snr.keikopos.theme

import androidx.compose.ui.graphics.Color

/** The app's brand and accent colours; [snr.keikopos.ProvideKeikoPOSTheme] builds the Material scheme on them. */
val primary = Color(0xFF1565C0)
/**
 * Values are 0xAARRGGBB; the leading FF makes each colour fully opaque.
 */
val PrimaryBlue = Color(0xFF0D47A1)
val SecondaryGold = Color(0xFFFFB300)
val White = Color(0xFFFFFFFF)

/** Accents for menu cards, badges and amounts. */
val violet = Color(0xFF7E57C2)
val night700 = Color(0xFF37474F)
val night800 = Color(0xFF263238)
val neonAqua = Color(0xFF00BCD4)
val errorSoft = Color(0xFFE57373)
val successSoft = Color(0xFF66BB6A)
val orangeMaterial = Color(0xFFFF9800)
val accentPeach = Color(0xFFFF8A65)
