/*
 * Keeps seven fixed Material icon lambdas as private properties of a singleton object and hands
 * each one out through an internal getter. Four of them (QrCode, two Search, Cancel) use the
 * default size and tint and have no description. The three history icons are fixed at 18.dp, and
 * two of them (Restore, Delete) carry text and take a theme colour. Callers get the stored lambda
 * itself, so nothing is rebuilt per call.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each icon lambda is built once, kept in a property and handed out by its getter, so every caller
 * reuses the same instance instead of creating a new one.
 */
object StockOpnameScreenIcons {
    /**
     * Icons without a label pass a null contentDescription, so accessibility services skip them;
     * only the Restore and Delete icons carry text.
     */
    private val scanBarangIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCode,
            contentDescription = null,
        )
    }

    /**
     * Search glyph at the default size and the ambient content colour, with no description; it
     * draws the same as historyRefreshIcon.
     */
    private val cekBarangIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
        )
    }

    /**
     * Cancel glyph, undescribed, at the default size and tint.
     */
    private val newTransactionIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cancel,
            contentDescription = null,
        )
    }

    /**
     * Same Search icon as cekBarangIcon and historyRefreshIcon but fixed at 18.dp; those take the
     * default icon size.
     */
    private val historySearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Search glyph, not a refresh glyph, at the default size, so it looks the same as
     * cekBarangIcon.
     */
    private val historyRefreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
        )
    }

    /**
     * The tint is read from MaterialTheme when the lambda runs, so it follows the theme in effect
     * where the icon is drawn.
     */
    private val undeleteHistoryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Restore,
            contentDescription = "Undelete",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Same 18.dp size as the Restore icon but tinted with the theme's error colour, so the pair
     * differ only in glyph, text and colour.
     */
    private val deleteHistoryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Hapus",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Each getter is named after the property it returns.
     */
    internal fun getScanBarangIcon(): @Composable () -> Unit = scanBarangIcon

    /**
     * Internal, so these lambdas are reachable only from within this module.
     */
    internal fun getCekBarangIcon(): @Composable () -> Unit = cekBarangIcon

    internal fun getNewTransactionIcon(): @Composable () -> Unit = newTransactionIcon

    internal fun getHistorySearchIcon(): @Composable () -> Unit = historySearchIcon

    internal fun getHistoryRefreshIcon(): @Composable () -> Unit = historyRefreshIcon

    internal fun getUndeleteHistoryIcon(): @Composable () -> Unit = undeleteHistoryIcon

    /**
     * Returns the stored lambda, so two calls give the same object by reference.
     */
    internal fun getDeleteHistoryIcon(): @Composable () -> Unit = deleteHistoryIcon
}
