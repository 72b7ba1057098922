/*
 * Passes the label text of the currently selected barcode label size to the app setting service.
 */
package snr.keikopos.hardware

import androidx.compose.runtime.MutableState
import snr.keikopos.data.AppSettingService

fun setBarcodeLabelSize(
    appSetting: AppSettingService,
    selectedSize: MutableState<LabelSize>
) {
    appSetting.setBarcodeLabelSize(selectedSize.value.label)
}
