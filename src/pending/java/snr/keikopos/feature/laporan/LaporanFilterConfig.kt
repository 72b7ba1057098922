package snr.keikopos.feature.laporan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.entities.UserEntity

/**
 * Escapes only space, ampersand, question mark and equals; any other reserved character, including
 * a literal percent sign, passes through unchanged. Replacement order is safe here because none of
 * the inserted sequences contains a character replaced later. Example: "A&B = 1" becomes
 * "A%26B%20%3D%201".
 */
fun String.enc(): String = replace(" ",  "%20")
    .replace("&",  "%26")
    .replace("?",  "%3F")
    .replace("=",  "%3D")

/**
 * Matching is exact and case sensitive, so each name must be spelled exactly as in
 * buildReportRoute, including "WIth" in the more-detail summary. An unknown name falls through to
 * FilterConfig(), which keeps every filter at its default.
 */
fun getFilterConfig(name: String): FilterConfig = when (name) {
    // cabang, brg, nota, cust, tgl, shift, picker, user
    "Group By Barang"              -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true,  user=true)
    "Opname"                       -> FilterConfig(cabang=true, nota=true,  shift=true)
    "Sales Sumaries BKP/NonBKP"    -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true)
    "Cara Bayar"                   -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true,  user=true)
    "Daftar Piutang"               -> FilterConfig(tgl=true)
    "Retur Beli"                   -> FilterConfig(cabang=true, nota=true,  cust=true)
    "Retur Jual"                   -> FilterConfig(cabang=true, nota=true,  tgl=true)
    "Daftar Hutang"                -> FilterConfig(cust=true)
    "Daftar Customer"              -> FilterConfig(tgl=true)
    "Group By Customer"            -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true,  user=true)
    "Biaya Operasional"            -> FilterConfig(cabang=true, nota=true)
    "Daftar Produk"                -> FilterConfig(brg=true,  nota=true,  cust=true)
    "Piutang Jatuh Tempo"          -> FilterConfig(cabang=true, tgl=true)
    "By Supplier"                  -> FilterConfig(cabang=true, cust=true)
    "Stock"                        -> FilterConfig(brg=true,  nota=true,  shift=true)
    "Top Sales"                    -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true,  picker=true,  user=true)
    "Pembayaran Hutang"            -> FilterConfig(cabang=true, cust=true)
    "Group By Nota"                -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true,  user=true)
    "Group By User"                -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true,  user=true)
    "Head Detail"                  -> FilterConfig(cabang=true, cust=true)
    "Sales & Stock"                -> FilterConfig(cabang=true, brg=true,  nota=true,  cust=true,  shift=true)
    "Sales Sumaries NoDetail"      -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true)
    "Penerimaan Piutang"           -> FilterConfig(cabang=true, tgl=true)
    "Daftar Supplier"              -> FilterConfig(cust=true)
    "Sales Users"                  -> FilterConfig(cabang=true, user=true)
    "Hutang Jatuh Tempo"           -> FilterConfig(cabang=true, cust=true)
    "By Barang"                    -> FilterConfig(cabang=true, shift=true)
    "Sales Sumaries With Detail"   -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true)
    "By Nota"                      -> FilterConfig(cabang=true, nota=true)
    "Sales Sumaries"               -> FilterConfig(cabang=true, brg=true,  nota=true,  tgl=true,  shift=true)
    "Sales Sumaries WIth More Detail" -> FilterConfig(cabang=true, brg=true, nota=true, tgl=true, shift=true)
    else -> FilterConfig()
}

/**
 * Returns null for any name not listed, so callers must handle a report with no endpoint. The keys
 * mirror getFilterConfig; adding a report means adding it to both, otherwise it either gets
 * default filters or no route.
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

@Composable
fun UserDao.getActiveUsersList(): State<List<UserEntity>> {
    // Starts empty, so the first frame always renders with no users before getActiveUsers returns.
    val state = remember { mutableStateOf<List<UserEntity>>(emptyList()) }
    // Keyed on Unit, so the load runs once per composition entry; a change in the active users
    // while this stays composed is not picked up until the caller leaves and re-enters
    // composition.
    LaunchedEffect(Unit) { state.value = getActiveUsers() }
    return state
}
