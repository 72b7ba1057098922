package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.master.PerusahaanFullScreenBinding

class MainScreen : Screen {

    /**
     * These helpers hold no state of their own. Every value lives in the State object the caller
     * passes in, so each caller decides which state instance is shared.
     */
    companion object {

        // Baca/tulis state UI yang dipakai oleh ContentWithTheme
        private fun isWideScreen(isWideScreenState: State<Boolean>): Boolean =
            isWideScreenState.value

        /**
         * The `out` projection lets a State of any NavigationItem subtype be read here without a
         * cast.
         */
        private fun selectedItem(selectedItemState: State<out NavigationItem>): NavigationItem =
            selectedItemState.value

        private fun userId(userIdState: MutableState<String>): String =
            userIdState.value

        /**
         * Writing `value` on a Compose state notifies readers, so composables that read this id
         * recompose.
         */
        private fun setUserId(userIdState: MutableState<String>, value: String) {
            userIdState.value = value
        }

        private fun userName(userNameState: MutableState<String>): String =
            userNameState.value

        private fun setUserName(userNameState: MutableState<String>, value: String) {
            userNameState.value = value
        }

        private fun terminalId(terminalIdState: MutableState<String>): String =
            terminalIdState.value

        private fun setTerminalId(terminalIdState: MutableState<String>, value: String) {
            terminalIdState.value = value
        }

        private fun isSyncing(isSyncingState: State<Boolean>): Boolean =
            isSyncingState.value

        private fun unsyncedCount(unsyncedCountState: State<Int>): Int =
            unsyncedCountState.value

        private fun apiCLOUD_VPS(apiCLOUD_VPSState: MutableState<Boolean>): Boolean =
            apiCLOUD_VPSState.value

        private fun setApiCLOUD_VPS(apiCLOUD_VPSState: MutableState<Boolean>, value: Boolean) {
            apiCLOUD_VPSState.value = value
        }

        private fun locationLabel(locationLabelState: MutableState<String>): String =
            locationLabelState.value

        private fun setLocationLabel(locationLabelState: MutableState<String>, value: String) {
            locationLabelState.value = value
        }

        private fun showSmallWarning(showSmallWarningState: MutableState<Boolean>): Boolean =
            showSmallWarningState.value

        private fun setShowSmallWarning(showSmallWarningState: MutableState<Boolean>, value: Boolean) {
            showSmallWarningState.value = value
        }

        /**
         * MutableIntState is read through `intValue`, which avoids boxing the Int on every read
         * and write.
         */
        private fun warnBarang(warnBarangState: MutableIntState): Int =
            warnBarangState.intValue

        private fun setWarnBarang(warnBarangState: MutableIntState, value: Int) {
            warnBarangState.intValue = value
        }

        private fun warnTransaksi(warnTransaksiState: MutableIntState): Int =
            warnTransaksiState.intValue

        private fun setWarnTransaksi(warnTransaksiState: MutableIntState, value: Int) {
            warnTransaksiState.intValue = value
        }

        private fun warnLokasi(warnLokasiState: MutableIntState): Int =
            warnLokasiState.intValue

        private fun setWarnLokasi(warnLokasiState: MutableIntState, value: Int) {
            warnLokasiState.intValue = value
        }

        // Tutup peringatan lalu buka layar PerusahaanFullScreenBinding
        private fun openPerusahaan(navigator: Navigator, showSmallWarningState: MutableState<Boolean>) {
            // The flag is cleared before the push and nothing here sets it back. The warning
            // therefore stays hidden when navigation returns to this screen.
            setShowSmallWarning(showSmallWarningState, false)
            navigator.push(PerusahaanFullScreenBinding())
        }
    }
}
