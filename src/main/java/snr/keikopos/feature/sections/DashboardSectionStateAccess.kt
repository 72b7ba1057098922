/*
 * Gives get and set access to the Compose state holders behind the dashboard section: a
 * month-profit loading flag, a profit source text, and for each card sheet a visibility flag, a
 * loaded list, a loading flag and sometimes a page number. Each getter returns the holder's
 * current value, and each setter writes a new one. None of the functions keeps state, because the
 * caller passes in the holder every time and so owns it. A read made during composition is tracked
 * by Compose, so a later write to the same holder schedules that reader to recompose.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.StockModel
import snr.keikopos.models.SupplierModel

// Read and write helpers for the state delegates kept by the dashboard section.

private fun getIsLoadingMonthLabaBarang(isLoadingMonthLabaBarangDelegate: MutableState<Boolean>): Boolean =
    isLoadingMonthLabaBarangDelegate.value

/**
 * Writes to the holder that was passed in, not to a copy, so every reader of that same holder sees
 * the new flag.
 */
private fun setIsLoadingMonthLabaBarang(isLoadingMonthLabaBarangDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingMonthLabaBarangDelegate.value = value
}

/**
 * When this runs during composition, the read is recorded, so a later setLabaSource on the same
 * holder makes that composable recompose.
 */
private fun getLabaSource(labaSourceDelegate: MutableState<String>): String =
    labaSourceDelegate.value

/**
 * Stores the string exactly as given, including an empty one, because nothing here limits which
 * source values are allowed.
 */
private fun setLabaSource(labaSourceDelegate: MutableState<String>, value: String) {
    labaSourceDelegate.value = value
}

// State kartu

private fun getShowStockSheet(showStockSheetDelegate: MutableState<Boolean>): Boolean =
    showStockSheetDelegate.value

/**
 * Changes only the visibility flag, since the stock sheet's list, loading flag and page sit in
 * separate holders that opening the sheet here neither clears nor fills.
 */
private fun setShowStockSheet(showStockSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showStockSheetDelegate.value = value
}

private fun getShowHutangSheet(showHutangSheetDelegate: MutableState<Boolean>): Boolean =
    showHutangSheetDelegate.value

private fun setShowHutangSheet(showHutangSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showHutangSheetDelegate.value = value
}

/**
 * Returns whatever list was last stored, which is the list the holder was created with if no
 * setStockList has run yet.
 */
private fun getStockList(stockListDelegate: MutableState<List<StockModel>>): List<StockModel> =
    stockListDelegate.value

/**
 * Replaces the whole list reference in the holder; callers change the stock shown by passing a new
 * list here.
 */
private fun setStockList(stockListDelegate: MutableState<List<StockModel>>, value: List<StockModel>) {
    stockListDelegate.value = value
}

private fun getIsLoadingStock(isLoadingStockDelegate: MutableState<Boolean>): Boolean =
    isLoadingStockDelegate.value

private fun setIsLoadingStock(isLoadingStockDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingStockDelegate.value = value
}

/**
 * Uses intValue, the unboxed accessor of MutableIntState, so reading the page does not box an
 * Integer.
 */
private fun getStockPage(stockPageDelegate: MutableIntState): Int =
    stockPageDelegate.intValue

/**
 * Keeps any Int, including negative numbers or numbers past the last page, so the caller must hold
 * any page bounds.
 */
private fun setStockPage(stockPageDelegate: MutableIntState, value: Int) {
    stockPageDelegate.intValue = value
}

/**
 * The hutang sheet's list holds SupplierModel entries, so that sheet is built from supplier
 * records.
 */
private fun getHutangSupplierList(hutangSupplierListDelegate: MutableState<List<SupplierModel>>): List<SupplierModel> =
    hutangSupplierListDelegate.value

private fun setHutangSupplierList(hutangSupplierListDelegate: MutableState<List<SupplierModel>>, value: List<SupplierModel>) {
    hutangSupplierListDelegate.value = value
}

private fun getIsLoadingHutang(isLoadingHutangDelegate: MutableState<Boolean>): Boolean =
    isLoadingHutangDelegate.value

private fun setIsLoadingHutang(isLoadingHutangDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingHutangDelegate.value = value
}

/**
 * Follows the same unboxed int read as the stock page, but uses its own holder, so paging one
 * sheet leaves the other sheets' pages unchanged.
 */
private fun getHutangPage(hutangPageDelegate: MutableIntState): Int =
    hutangPageDelegate.intValue

private fun setHutangPage(hutangPageDelegate: MutableIntState, value: Int) {
    hutangPageDelegate.intValue = value
}

private fun getShowPointSheet(showPointSheetDelegate: MutableState<Boolean>): Boolean =
    showPointSheetDelegate.value

private fun setShowPointSheet(showPointSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showPointSheetDelegate.value = value
}

/**
 * The point sheet's list holds CustomerModel entries.
 */
private fun getPointCustomerList(pointCustomerListDelegate: MutableState<List<CustomerModel>>): List<CustomerModel> =
    pointCustomerListDelegate.value

private fun setPointCustomerList(pointCustomerListDelegate: MutableState<List<CustomerModel>>, value: List<CustomerModel>) {
    pointCustomerListDelegate.value = value
}

private fun getIsLoadingPoint(isLoadingPointDelegate: MutableState<Boolean>): Boolean =
    isLoadingPointDelegate.value

private fun setIsLoadingPoint(isLoadingPointDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingPointDelegate.value = value
}

/**
 * This is the last of the three sheets that have a page holder; the sales, purchase and cost
 * sheets below have none.
 */
private fun getPointPage(pointPageDelegate: MutableIntState): Int =
    pointPageDelegate.intValue

private fun setPointPage(pointPageDelegate: MutableIntState, value: Int) {
    pointPageDelegate.intValue = value
}

// ── State penjualan

private fun getShowPiutangBayarSheet(showPiutangBayarSheetDelegate: MutableState<Boolean>): Boolean =
    showPiutangBayarSheetDelegate.value

private fun setShowPiutangBayarSheet(showPiutangBayarSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showPiutangBayarSheetDelegate.value = value
}

/**
 * Holds PiutangModel entries for the piutang bayar sheet, which has a flag, a list and a loading
 * flag but no page.
 */
private fun getPiutangBayarList(piutangBayarListDelegate: MutableState<List<PiutangModel>>): List<PiutangModel> =
    piutangBayarListDelegate.value

private fun setPiutangBayarList(piutangBayarListDelegate: MutableState<List<PiutangModel>>, value: List<PiutangModel>) {
    piutangBayarListDelegate.value = value
}

private fun getIsLoadingPiutangBayar(isLoadingPiutangBayarDelegate: MutableState<Boolean>): Boolean =
    isLoadingPiutangBayarDelegate.value

private fun setIsLoadingPiutangBayar(isLoadingPiutangBayarDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingPiutangBayarDelegate.value = value
}

private fun getShowNonTunaiSheet(showNonTunaiSheetDelegate: MutableState<Boolean>): Boolean =
    showNonTunaiSheetDelegate.value

private fun setShowNonTunaiSheet(showNonTunaiSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showNonTunaiSheetDelegate.value = value
}

/**
 * Non-tunai and jual kredit both hold JualHeadModel lists, but in separate holders, so loading one
 * never changes the other.
 */
private fun getNonTunaiList(nonTunaiListDelegate: MutableState<List<JualHeadModel>>): List<JualHeadModel> =
    nonTunaiListDelegate.value

private fun setNonTunaiList(nonTunaiListDelegate: MutableState<List<JualHeadModel>>, value: List<JualHeadModel>) {
    nonTunaiListDelegate.value = value
}

/**
 * Each sheet has its own loading flag, so several sheets can show as loading at the same time
 * without affecting each other.
 */
private fun getIsLoadingNonTunai(isLoadingNonTunaiDelegate: MutableState<Boolean>): Boolean =
    isLoadingNonTunaiDelegate.value

private fun setIsLoadingNonTunai(isLoadingNonTunaiDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingNonTunaiDelegate.value = value
}

private fun getShowJualKreditSheet(showJualKreditSheetDelegate: MutableState<Boolean>): Boolean =
    showJualKreditSheetDelegate.value

private fun setShowJualKreditSheet(showJualKreditSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showJualKreditSheetDelegate.value = value
}

private fun getJualKreditList(jualKreditListDelegate: MutableState<List<JualHeadModel>>): List<JualHeadModel> =
    jualKreditListDelegate.value

private fun setJualKreditList(jualKreditListDelegate: MutableState<List<JualHeadModel>>, value: List<JualHeadModel>) {
    jualKreditListDelegate.value = value
}

private fun getIsLoadingJualKredit(isLoadingJualKreditDelegate: MutableState<Boolean>): Boolean =
    isLoadingJualKreditDelegate.value

private fun setIsLoadingJualKredit(isLoadingJualKreditDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingJualKreditDelegate.value = value
}

// ── State pembelian

private fun getShowBeliBayarSheet(showBeliBayarSheetDelegate: MutableState<Boolean>): Boolean =
    showBeliBayarSheetDelegate.value

private fun setShowBeliBayarSheet(showBeliBayarSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showBeliBayarSheetDelegate.value = value
}

/**
 * The element type is Any, so a reader gets no element type from this getter and must check or
 * cast each entry itself.
 */
private fun getBeliBayarList(beliBayarListDelegate: MutableState<List<Any>>): List<Any> =
    beliBayarListDelegate.value

/**
 * Accepts a list whose elements may be of mixed types, and nothing here checks them.
 */
private fun setBeliBayarList(beliBayarListDelegate: MutableState<List<Any>>, value: List<Any>) {
    beliBayarListDelegate.value = value
}

private fun getIsLoadingBeliBayar(isLoadingBeliBayarDelegate: MutableState<Boolean>): Boolean =
    isLoadingBeliBayarDelegate.value

private fun setIsLoadingBeliBayar(isLoadingBeliBayarDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingBeliBayarDelegate.value = value
}

// List biaya

private fun getShowBiayaSheet(showBiayaSheetDelegate: MutableState<Boolean>): Boolean =
    showBiayaSheetDelegate.value

private fun setShowBiayaSheet(showBiayaSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showBiayaSheetDelegate.value = value
}

/**
 * Holds BiayaOperasionalModel entries for the biaya sheet.
 */
private fun getBiayaList(biayaListDelegate: MutableState<List<BiayaOperasionalModel>>): List<BiayaOperasionalModel> =
    biayaListDelegate.value

private fun setBiayaList(biayaListDelegate: MutableState<List<BiayaOperasionalModel>>, value: List<BiayaOperasionalModel>) {
    biayaListDelegate.value = value
}

private fun getIsLoadingBiaya(isLoadingBiayaDelegate: MutableState<Boolean>): Boolean =
    isLoadingBiayaDelegate.value

/**
 * Like every other setter here, this writes the flag straight to the holder and returns nothing,
 * so any ordering between the loading flag and the list is left to the caller.
 */
private fun setIsLoadingBiaya(isLoadingBiayaDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingBiayaDelegate.value = value
}
