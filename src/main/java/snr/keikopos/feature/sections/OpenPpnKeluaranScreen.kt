/*
 * Pushes a fresh PpnKeluaranScreenBinding onto the Voyager navigator stack, then resets the
 * caller-owned currentSubScreen state to null.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import snr.keikopos.feature.laporan.ppn.PpnKeluaranScreenBinding

fun openPpnKeluaranScreen(navigator: Navigator, currentSubScreen: MutableState<String?>) {
    navigator.push(PpnKeluaranScreenBinding())
    currentSubScreen.value = null
}
