/*
 * Pushes a fresh PpnMasukanScreenBinding onto the Voyager navigator stack, then resets the
 * caller-owned currentSubScreen state to null.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import snr.keikopos.feature.laporan.ppn.PpnMasukanScreenBinding

fun openPpnMasukanScreen(navigator: Navigator, currentSubScreen: MutableState<String?>) {
    navigator.push(PpnMasukanScreenBinding())
    currentSubScreen.value = null
}
