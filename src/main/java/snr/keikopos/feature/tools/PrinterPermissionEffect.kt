/*
 * Requests printer permissions when missing, then publishes the manager's printer list into the
 * given state.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.hardware.PrinterManager

internal fun printerPermissionEffect(printerManager: PrinterManager, availablePrinters: MutableState<List<String>>) {
    if (!printerManager.hasPermissions()) {
        printerManager.requestPermissions()
    }
    // Assigned whether or not permissions were already held.
    availablePrinters.value = printerManager.availablePrinters
}
