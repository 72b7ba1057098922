package snr.keikopos.feature.master

import snr.keikopos.models.v_BarangModel

/**
 * Binds one item to the select callback so each row gets a ready no-argument lambda.
 */
private class SelectBarangAction(
    private val onSelectBarang: (v_BarangModel) -> Unit,
    private val item: v_BarangModel
) : () -> Unit {
    override fun invoke() = onSelectBarang(item)
}
