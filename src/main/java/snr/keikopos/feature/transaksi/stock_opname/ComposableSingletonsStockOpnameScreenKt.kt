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
object ComposableSingletonsStockOpnameScreenKt {
    /**
     * Icons without a label pass a null contentDescription, so accessibility services skip them;
     * only the Restore and Delete icons carry text.
     */
    private val `lambda-1311805526`: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCode,
            contentDescription = null,
        )
    }

    private val lambda1812608147: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
        )
    }

    private val lambda1566575198: @Composable () -> Unit = {
        Icon(
            Icons.Default.Cancel,
            contentDescription = null,
        )
    }

    /**
     * Same Search icon as lambda1812608147 and lambda1123993300 but fixed at 18.dp; those take the
     * default icon size.
     */
    private val `lambda--404960647`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    private val lambda1123993300: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
        )
    }

    /**
     * The tint is read from MaterialTheme when the lambda runs, so it follows the theme in effect
     * where the icon is drawn.
     */
    private val lambda372283433: @Composable () -> Unit = {
        Icon(
            Icons.Default.Restore,
            contentDescription = "Undelete",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    private val `lambda--1103331086`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Hapus",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Getter names show each minus sign of the property name as an underscore.
     */
    internal fun `getLambda$_1311805526`(): @Composable () -> Unit = `lambda-1311805526`

    internal fun `getLambda$1812608147`(): @Composable () -> Unit = lambda1812608147

    internal fun `getLambda$1566575198`(): @Composable () -> Unit = lambda1566575198

    internal fun `getLambda$_404960647`(): @Composable () -> Unit = `lambda--404960647`

    internal fun `getLambda$1123993300`(): @Composable () -> Unit = lambda1123993300

    internal fun `getLambda$372283433`(): @Composable () -> Unit = lambda372283433

    internal fun `getLambda$_1103331086`(): @Composable () -> Unit = `lambda--1103331086`
}
