package snr.keikopos.feature.akuntansi.coa

import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.models.AkunModel

/** One row of the grouped chart of accounts: category, group, header or account. */
sealed class CoAGroupedItem {
    data class CategoryHeader(val category: String) : CoAGroupedItem()
    data class GroupHeader(val group: String) : CoAGroupedItem()
    data class HeaderItem(val header: AkunHeaderEntity) : CoAGroupedItem()
    data class AkunItem(val akun: AkunModel) : CoAGroupedItem()
}

/**
 * The chart as rows: each category, then its groups, each header and its accounts, by code. With a
 * [term], a header shows with the accounts matching it, or with all its accounts when the header
 * itself matches; categories and groups show only above a shown header.
 */
fun groupCoA(headers: List<AkunHeaderEntity>, akun: List<AkunModel>, term: String = ""): List<CoAGroupedItem> {
    val byHeader = akun.groupBy { it.headerId }
    val out = mutableListOf<CoAGroupedItem>()
    var category: String? = null
    var group: String? = null
    headers.sortedBy { it.id }.forEach { h ->
        val own = byHeader[h.id].orEmpty().sortedBy { it.kode }
        val headerMatches = term.isBlank() || h.nama.contains(term, true) || h.id.toString().startsWith(term)
        val shown = if (headerMatches) own else own.filter { it.kode.contains(term) || it.nama.contains(term, true) }
        if (!headerMatches && shown.isEmpty()) return@forEach
        if (h.kategori != category) {
            category = h.kategori
            group = null
            out += CoAGroupedItem.CategoryHeader(h.kategori)
        }
        if (h.grup != group) {
            group = h.grup
            out += CoAGroupedItem.GroupHeader(h.grup)
        }
        out += CoAGroupedItem.HeaderItem(h)
        shown.forEach { out += CoAGroupedItem.AkunItem(it) }
    }
    return out
}
