/*
 * Renders the full-screen sale register in a headless Compose window 780 pixels wide, with the
 * narrow layout forced on. A STAND_ALONE switcher and a session on a temporary directory are
 * passed in through composition locals. The test opens the PPOB entry and picks Pulsa. It types a
 * phone number into whichever text field has focus and a product code into the Kode Produk field.
 * It then checks that the sheet shows both.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.AppState
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepoContext
import snr.keikopos.shared.repository.RepositorySwitcher
import java.nio.file.Files
import kotlin.test.Test

/** The sale register in a window narrower than the wide layout, where PPOB lives in a bottom sheet. */
@OptIn(ExperimentalTestApi::class)
class PenjualanPpobSheetTest {
    @Test
    fun `the PPOB sheet of the narrow layout takes the number and the product code`() {
        System.setProperty("java.awt.headless", "true")
        // AppState is global, so these settings reach the composition without being passed in, and
        // they must be set before setContent.
        AppState.isWideScreen = false
        AppState.setHardwareKeyboardAvailable(true)
        // This is set on the shared SessionManager instance, not on the session built below for
        // the composition locals.
        SessionManager.getInstance().iakApiKey = "key-123"
        val dir = Files.createTempDirectory("keikopos-ppob").toFile()
        val switcher = RepositorySwitcher(RepoContext(KeikoDatabase(dir.resolve("keikopos.db")), mode = OperationMode.STAND_ALONE))
        val session = SessionManager(dir).apply { userId = "admin" }
        try {
            runDesktopComposeUiTest(width = 780, height = 800) {
                setContent {
                    CompositionLocalProvider(LocalRepositorySwitcher provides switcher, LocalSessionManager provides session) {
                        MaterialTheme { Navigator(PenjualanFullScreenBinding()) }
                    }
                }
                onNodeWithContentDescription("PPOB").performClick()
                onNodeWithText("Pulsa").performClick()
                waitForIdle()
                // This depends on the sheet leaving a text field focused once Pulsa is chosen. The
                // number is typed into that field rather than a field found by its label.
                onNode(isFocused() and hasSetTextAction()).performTextInput("081234567890")
                onNodeWithText("Kode Produk").performTextInput("TSEL10")
                onNodeWithText("Tujuan: 081234567890").assertExists()
                onNodeWithText("TSEL10").assertExists()
            }
        } finally {
            // Restores the global keyboard flag so later tests do not inherit it.
            AppState.setHardwareKeyboardAvailable(false)
        }
    }
}
