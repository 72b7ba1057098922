package snr.keikopos.feature.akuntansi.laporan

import snr.keikopos.models.SaldoAkunModel
import kotlin.math.abs

/**
 * The amount of an account in the statements, by its category (the first digit of its code): the
 * debit side for assets, cost of goods, expenses and other expenses (1, 5, 6, 8), the credit side
 * for liabilities, equity, revenue and other revenue (2, 3, 4, 7). A contra account (e.g. sales
 * returns under revenue) thus counts against its category.
 */
fun SaldoAkunModel.nilai(): Double = if (kodeAkun.firstOrNull() in CREDIT_CATEGORIES) kredit - debet else debet - kredit

/**
 * Compared with the first character of the code. Any other first character, or an empty code,
 * counts on the debit side and falls in no part of a statement.
 */
private val CREDIT_CATEGORIES = setOf('2', '3', '4', '7')

/** Accounts of one part of a statement and their total. */
data class LaporanBagian(val judul: String, val akun: List<SaldoAkunModel>) {
    // Totals use nilai, so contra accounts subtract. For example, revenue with a 1 000 000 credit
    // and sales returns with a 50 000 debit total 950 000.
    val total: Double get() = akun.sumOf { it.nilai() }
}

private fun List<SaldoAkunModel>.bagian(judul: String, category: Char) =
    LaporanBagian(judul, filter { it.kodeAkun.firstOrNull() == category && abs(it.debet - it.kredit) > 0.005 })

/** Profit and loss: revenue less cost of goods (gross profit), less expenses, plus other revenue less other expenses. */
data class LabaRugiReport(
    val pendapatan: LaporanBagian,
    val hpp: LaporanBagian,
    val beban: LaporanBagian,
    val pendapatanLain: LaporanBagian,
    val bebanLain: LaporanBagian
) {
    val labaKotor: Double get() = pendapatan.total - hpp.total
    val labaUsaha: Double get() = labaKotor - beban.total
    // For example, revenue 1 000 less cost 600 gives 400 gross. Less expenses 150 gives 250, and
    // plus 50 other revenue less 20 other expenses gives 280.
    val labaBersih: Double get() = labaUsaha + pendapatanLain.total - bebanLain.total
}

fun labaRugi(saldo: List<SaldoAkunModel>) = LabaRugiReport(
    saldo.bagian("Pendapatan", '4'), saldo.bagian("Harga Pokok Penjualan", '5'), saldo.bagian("Beban", '6'),
    saldo.bagian("Pendapatan Lain-lain", '7'), saldo.bagian("Beban Lain-lain", '8')
)

/** Balance sheet: assets against liabilities, equity and the profit not yet closed into equity. */
data class NeracaReport(
    val aset: LaporanBagian,
    val kewajiban: LaporanBagian,
    val ekuitas: LaporanBagian,
    val labaBerjalan: Double
) {
    val totalAset: Double get() = aset.total
    val totalPasiva: Double get() = kewajiban.total + ekuitas.total + labaBerjalan
    // Balanced within half a hundredth, absorbing floating-point rounding in the sums.
    val isBalanced: Boolean get() = abs(totalAset - totalPasiva) < 0.005
}

/** The balance sheet of the balances up to a date ([saldo] of every account from the start). */
fun neraca(saldo: List<SaldoAkunModel>) = NeracaReport(
    saldo.bagian("Aset", '1'), saldo.bagian("Kewajiban", '2'), saldo.bagian("Ekuitas", '3'), labaRugi(saldo).labaBersih
)
