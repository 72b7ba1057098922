/*
 * Central source of shared sizes, width fractions and colours. Values are computed on each read
 * from three inputs. Two come from shared state: the wide-screen flag in AppState and the style
 * variant in AppStyleState. The third is a platform check made once at startup. Composables that
 * read these getters recompose when the wide-screen flag or the style variant changes.
 */
package snr.keikopos.global

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import snr.keikopos.global.style.AppStyleState
import snr.keikopos.global.style.StyleVariant
import snr.keikopos.platform

/**
 * UIの共通寸法を一元管理する
 */
object CommonUiDimens {
    /**
     * Keeps AppState's State object, not a copy of its value, so isWideScreen() follows later
     * changes.
     */
    private val isWideScreenState = AppState.isWideScreenState()

    /** 広い画面状態を取得する */
    fun isWideScreen(): Boolean = isWideScreenState.value

    /** スタイルの状態を取得する */
    private val currentVariantState = AppStyleState.currentVariantState

    /** Android 判定（初期化時に一度だけ行う） */
    val isAndroid: Boolean = platform.name.lowercase(Locale.ROOT).contains("android")

    /** 現在のスタイルを取得する */
    private fun getCurrentVariant(): StyleVariant = currentVariantState.value

    /** iOS スタイルかを判定する */
    private fun isiOS(): Boolean = getCurrentVariant() == StyleVariant.iOS

    /** 狭い画面/広い画面に応じて横幅を取得する */
    fun getScreenContentWidthFraction(): Float = if (isWideScreen()) 0.5f else 1.0f

    /** 広い画面に応じて小さいダイアログの横幅を取得する */
    fun getSmallDialogFraction(): Float = if (isWideScreen()) 0.4f else 1.0f

    /** 余白の値 */
    val spacingXXs get() = if (isiOS()) 4.dp else if (isAndroid) 3.dp else 4.dp

    /**
     * The iOS style variant wins over the platform check. On Android with the iOS variant this is
     * 8.dp, with any other variant 7.dp, and off Android 8.dp.
     */
    val spacingXs get() = if (isiOS()) 8.dp else if (isAndroid) 7.dp else 8.dp
    val spacingSm get() = if (isiOS()) 12.dp else if (isAndroid) 11.dp else 12.dp
    /**
     * Unlike the smaller steps, the iOS value (14.dp) is below the default (16.dp).
     */
    val spacingMd get() = if (isiOS()) 14.dp else if (isAndroid) 15.dp else 16.dp
    val spacingLg get() = if (isiOS()) 20.dp else if (isAndroid) 23.dp else 24.dp

    /** 角丸と高さの値 */
    val cornerSm get() = if (isiOS()) 13.dp else 12.dp
    /**
     * Corner and height values depend only on the iOS variant, never on the platform.
     */
    val cornerMd get() = if (isiOS()) 20.dp else 16.dp
    val cornerLg get() = if (isiOS()) 30.dp else 24.dp
    val controlHeight get() = if (isiOS()) 44.dp else 48.dp
    val compactControlHeight get() = if (isiOS()) 36.dp else 40.dp

    /** Background of every other row in a striped list. */
    val ZebraStripeColor = Color(0xFFF3F6FA)
}
