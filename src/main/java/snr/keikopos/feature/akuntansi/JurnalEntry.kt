package snr.keikopos.feature.akuntansi

import snr.keikopos.models.JurnalModel

/** One journal entry: the lines sharing [noJurnal], in their order. */
data class JurnalEntry(
    val noJurnal: String,
    val tanggal: String?,
    val sumber: String?,
    val noRef: String?,
    val keterangan: String?,
    val lines: List<JurnalModel>
) {
    val totalDebet: Double get() = lines.sumOf { it.debet }
    val totalKredit: Double get() = lines.sumOf { it.kredit }
}

/** Journal lines grouped into entries, in the order their first lines come. */
fun List<JurnalModel>.toEntries(): List<JurnalEntry> = groupBy { it.noJurnal }.map { (no, lines) ->
    val first = lines.first()
    JurnalEntry(no, first.tanggal, first.sumber, first.noRef, lines.firstNotNullOfOrNull { it.keterangan?.takeIf(String::isNotBlank) }, lines)
}
