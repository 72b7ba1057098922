/*
 * Pushes a fresh RekapKasirFullScreenBinding onto the Voyager navigator stack, then resets the
 * caller-owned currentSubScreen state to null.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirFullScreenBinding

fun openRekapKasirScreen(navigator: Navigator, currentSubScreen: MutableState<String?>) {
    navigator.push(RekapKasirFullScreenBinding())
    currentSubScreen.value = null
}
