/*
 * Maps each report's display name to the filter fields its screen shows and to the relative
 * web-report API path it is fetched from. It also supplies a small escaper for query values and a
 * Compose helper that loads active users. getFilterConfig and buildReportRoute match on the same
 * exact names, so a report is only fully wired when its name appears in both. An unknown name
 * falls back to a default FilterConfig and a null route.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.entities.UserEntity

/**
 * Percent-escapes only space, ampersand, question mark and equals sign, the characters that would
 * otherwise start a query, split pairs or split key from value; e.g. "A&B C=1" becomes
 * "A%26B%20C%3D1". Every other character, including a literal percent sign, passes through
 * unchanged.
 */
fun enc(s: String): String = s.replace(" ",  "%20")
    .replace("&",  "%26")
    .replace("?",  "%3F")
    .replace("=",  "%3D")

/**
 * Matching is exact and case-sensitive, so a name must equal its label character for character,
 * including "WIth" in the last entry. Any flag not named keeps FilterConfig's default. "Group By
 * Barang" and "By Barang" are distinct keys with different filter sets.
 */
fun getFilterConfig(name: String): FilterConfig = when (name) {
    // showPeriode, showLokasi, showSupplier, showCustomer, showBarang, showSort, showUserId
    "Group By Barang"              -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true, showUserId=true)
    "Opname"                       -> FilterConfig(showLokasi=true)
    "Sales Sumaries BKP/NonBKP"    -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true)
    "Cara Bayar"                   -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true, showUserId=true)
    "Daftar Piutang"               -> FilterConfig(showPeriode=true)
    "Retur Beli"                   -> FilterConfig(showLokasi=true, showSupplier=true)
    "Retur Jual"                   -> FilterConfig(showLokasi=true, showPeriode=true)
    "Daftar Hutang"                -> FilterConfig(showSupplier=true)
    "Daftar Customer"              -> FilterConfig(showPeriode=true)
    "Group By Customer"            -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true, showUserId=true)
    "Biaya Operasional"            -> FilterConfig(showLokasi=true)
    "Daftar Produk"                -> FilterConfig(showBarang=true, showSupplier=true)
    "Piutang Jatuh Tempo"          -> FilterConfig(showLokasi=true, showPeriode=true)
    "By Supplier"                  -> FilterConfig(showLokasi=true, showSupplier=true)
    "Stock"                        -> FilterConfig(showBarang=true)
    "Top Sales"                    -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true, showSort=true, showUserId=true)
    "Pembayaran Hutang"            -> FilterConfig(showLokasi=true, showSupplier=true)
    "Group By Nota"                -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true, showUserId=true)
    "Group By User"                -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true, showUserId=true)
    "Head Detail"                  -> FilterConfig(showLokasi=true, showSupplier=true)
    "Sales & Stock"                -> FilterConfig(showLokasi=true, showBarang=true, showCustomer=true)
    "Sales Sumaries NoDetail"      -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true)
    "Penerimaan Piutang"           -> FilterConfig(showLokasi=true, showPeriode=true)
    "Daftar Supplier"              -> FilterConfig(showSupplier=true)
    "Sales Users"                  -> FilterConfig(showLokasi=true, showUserId=true)
    "Hutang Jatuh Tempo"           -> FilterConfig(showLokasi=true, showSupplier=true)
    "By Barang"                    -> FilterConfig(showLokasi=true)
    "Sales Sumaries With Detail"   -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true)
    "By Nota"                      -> FilterConfig(showLokasi=true)
    "Sales Sumaries"               -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true)
    "Sales Sumaries WIth More Detail" -> FilterConfig(showLokasi=true, showBarang=true, showPeriode=true)
    else -> FilterConfig()
}

/**
 * Returns a path relative to the server base with no query string attached. Null for any name not
 * listed, which lets callers tell an unsupported report apart from a valid one. The key set here
 * matches getFilterConfig's one for one, so adding a report means adding it to both.
 */
fun buildReportRoute(name: String): String? = when (name) {
    "Group By Barang"                 -> "api/WebReport/Sales/Detail/GroupByBarang"
    "Opname"                          -> "api/WebReport/Stock/Opname"
    "Cara Bayar"                      -> "api/WebReport/Sales/Head/GroupByCaraBayar"
    "Daftar Piutang"                  -> "api/WebReport/Customer/DaftarPiutang"
    "Retur Beli"                      -> "api/WebReport/ReturBeli"
    "Retur Jual"                      -> "api/WebReport/ReturJual"
    "Daftar Hutang"                   -> "api/WebReport/Supplier/DaftarHutang"
    "Daftar Customer"                 -> "api/WebReport/Customer/DaftarCustomer"
    "Group By Customer"               -> "api/WebReport/Sales/Head/GroupByCustomer"
    "Biaya Operasional"               -> "api/WebReport/BiayaOperasional"
    "Daftar Produk"                   -> "api/WebReport/DaftarProduk"
    "Piutang Jatuh Tempo"             -> "api/WebReport/Customer/PiutangJatuhTempo"
    "By Supplier"                     -> "api/WebReport/Purchase/Head/GroupBySupplier"
    "Stock"                           -> "api/WebReport/Stock/Stock"
    "Top Sales"                       -> "api/WebReport/Sales/TopSales"
    "Pembayaran Hutang"               -> "api/WebReport/Supplier/PembayaranHutang"
    "Group By Nota"                   -> "api/WebReport/Sales/Detail/GroupByNota"
    "Group By User"                   -> "api/WebReport/Sales/Head/GroupByUser"
    "Head Detail"                     -> "api/WebReport/Purchase/HeadDetail"
    "Sales & Stock"                   -> "api/WebReport/Sales/SalesAndStock"
    "Sales Sumaries NoDetail"         -> "api/WebReport/Sales/Sumaries/NoDetail"
    "Penerimaan Piutang"              -> "api/WebReport/Customer/PenerimaanPiutang"
    "Daftar Supplier"                 -> "api/WebReport/Supplier/DaftarSupplier"
    "Sales Users"                     -> "api/WebReport/Sales/RekapUser"
    "Hutang Jatuh Tempo"              -> "api/WebReport/Supplier/HutangJatuhTempo"
    "By Barang"                       -> "api/WebReport/Purchase/Detail/GroupByBarang"
    "Sales Sumaries With Detail"      -> "api/WebReport/Sales/Sumaries/Detail"
    "By Nota"                         -> "api/WebReport/Purchase/Detail/GroupByNota"
    "Sales Sumaries"                  -> "api/WebReport/Sales/Sumaries/Sumaries"
    "Sales Sumaries WIth More Detail" -> "api/WebReport/Sales/Sumaries/DetailDetail"
    "Sales Sumaries BKP/NonBKP"       -> "api/WebReport/Sales/Sumaries/BKP"
    else -> null
}

/**
 * Composable extension on the DAO that exposes active users as observable Compose State, so
 * readers recompose when the list arrives.
 */
@Composable
fun UserDao.getActiveUsersList(): State<List<UserEntity>> {
    // remember keeps the same state object across recompositions; without it each recomposition
    // would reset the list to empty.
    val state = remember { mutableStateOf<List<UserEntity>>(emptyList()) }
    // Keyed on Unit, the load runs once when the composable enters composition and is not repeated
    // on recomposition. Leaving and re-entering composition loads again, and a different receiver
    // DAO does not restart it.
    LaunchedEffect(Unit) { state.value = getActiveUsers() }
    // Callers see an empty list until the load finishes, so an empty value can also mean still
    // loading.
    return state
}
