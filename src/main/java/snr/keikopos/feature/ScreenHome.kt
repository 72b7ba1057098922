package snr.keikopos.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey

/**
 * The main menu opened by a user login: [MainScreen] without its splash step (which would send
 * the user back to the login). A screen of its own, so its key differs from the splash
 * MainScreen that stays below it in the stack.
 */
class ScreenHome : Screen {
    /**
     * A fresh key per instance keeps Voyager from treating two ScreenHome entries, or this and the
     * splash MainScreen, as the same screen.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        // remember keeps one MainScreen across recompositions. splash = false skips the step that
        // would return to the login.
        val menu = remember { MainScreen(splash = false) }
        menu.Content()
    }
}
