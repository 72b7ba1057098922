/*
 * Builds the composable content for one row of a lazy list of purchase-return headers, picking the
 * header at the given index from items. Tapping the row or its arrow button calls onExpand. A row
 * is open when its noTrx equals expandedNoTrx, and then it shows the detail lines found in
 * expandedDetails under that noTrx. The isWideScreen state selects one of two layouts, and both
 * carry the same expand, delete and restore buttons. The component holds no state of its own, so
 * the caller must supply updated items, the expanded key and the details after each callback.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.models.ReturBeliDetailModel
import snr.keikopos.models.ReturBeliHeadModel

// Row content for the history list; each row can expand to show its detail lines.
internal fun ReturBeliHistoryListItem(
    items: List<ReturBeliHeadModel>,
    expandedNoTrx: String?,
    onExpand: (ReturBeliHeadModel) -> Unit,
    expandedDetails: Map<String, List<ReturBeliDetailModel>>,
    isWideScreen: State<Boolean>,
    onUndelete: (ReturBeliHeadModel) -> Unit,
    onDelete: (ReturBeliHeadModel) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val isExpanded = expandedNoTrx == item.noTrx
    val isDeleted = item.isDeleted

    Column {
        // The clickable modifier comes before padding, so the padded margin is also tappable.
        // Opening or closing is left to onExpand. For example, with expandedNoTrx "A" and rows "A"
        // and "B", only row "A" opens, and a null expandedNoTrx opens none.
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = { onExpand(item) }).padding(CommonUiDimens.spacingSm)) {
            // Reading isWideScreen.value during composition subscribes this row to the state, so a
            // change in screen width recomposes it into the other layout.
            if (isWideScreen.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives this column the width left over after the amount and the
                    // buttons, which pushes those to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A deleted row is marked three ways at once: error colour,
                            // strike-through and a badge.
                            Text(
                                text = item.noTrx,
                                color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                            )
                            if (isDeleted) {
                                BadgeBox(text = "DELETED", color = MaterialTheme.colorScheme.error)
                            }
                        }
                        // A null namaSupplier shows as "-".
                        Text(
                            text = item.namaSupplier ?: "-",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // A null tanggal is passed to formatDateTimeString as an empty string
                        // instead of being skipped.
                        Text(
                            text = formatDateTimeString(item.tanggal ?: ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // A null nominal is formatted as 0.0, so a header without an amount shows a
                    // zero total.
                    Text(
                        text = formatCurrency(item.nominal ?: 0.0),
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                    Row(verticalAlignment = Alignment.Top) {
                        // This button calls the same onExpand as tapping the row. Its arrow points
                        // up while the row is expanded.
                        IconButton(onClick = { onExpand(item) }, modifier = Modifier.size(32.dp)) {
                            Icon(if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null)
                        }
                        // Exactly one of restore or delete is offered, chosen by isDeleted. The
                        // row does not flip that flag itself, so the button only changes once the
                        // caller supplies an updated item.
                        if (isDeleted) {
                            IconButton(onClick = { onUndelete(item) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Refresh, "Restore", tint = MaterialTheme.colorScheme.primary)
                            }
                        } else {
                            IconButton(onClick = { onDelete(item) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Delete, "Delete", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            } else {
                // Mobile Layout
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In the narrow layout the supplier name leads, and noTrx moves to a second
                    // line below.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Here only the colour and the badge mark a deleted row. The
                            // strike-through is applied to noTrx on the second line.
                            Text(
                                text = item.namaSupplier ?: "-",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                                color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                            )
                            if (isDeleted) {
                                BadgeBox(text = "DELETED", color = MaterialTheme.colorScheme.error)
                            }
                        }
                        Text(
                            text = formatDateTimeString(item.tanggal ?: ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The amount gets no weight, so it keeps its natural width at the right of the
                    // first line.
                    Text(
                        text = formatCurrency(item.nominal ?: 0.0),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                // This gap separates the supplier and date block from the noTrx and button line.
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Unlike the wide layout, noTrx keeps the primary colour even when deleted, so
                    // only the strike-through marks it. Weight 1f pushes the buttons to the end.
                    Text(
                        text = item.noTrx,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                        modifier = Modifier.weight(1f)
                    )
                    // These buttons repeat the wide-layout ones, so any change to the actions must
                    // be made in both branches.
                    Row(verticalAlignment = Alignment.Top) {
                        IconButton(onClick = { onExpand(item) }, modifier = Modifier.size(32.dp)) {
                            Icon(if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, null)
                        }
                        if (isDeleted) {
                            IconButton(onClick = { onUndelete(item) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Refresh, "Restore", tint = MaterialTheme.colorScheme.primary)
                            }
                        } else {
                            IconButton(onClick = { onDelete(item) }, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Delete, "Delete", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }

        // The detail panel is drawn below the clickable header, outside it, so tapping a detail
        // line does not call onExpand.
        if (isExpanded) {
            // A noTrx with no entry in expandedDetails is treated the same as an empty list.
            val details = expandedDetails[item.noTrx] ?: emptyList()
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                shape = RoundedCornerShape(bottomEnd = CommonUiDimens.cornerSm, bottomStart = CommonUiDimens.cornerSm),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {
                // The two padding calls add up to 32dp on the start side and 16dp on the end side.
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).padding(start = 16.dp)) { // Indent

                    val headerModifier = Modifier.fillMaxWidth()

                    // The header's fixed widths of 60, 100 and 100dp, plus its 40dp spacer, must
                    // match the detail rows below, or the columns will drift out of line.
                    Row(modifier = headerModifier) {
                        Text("Barang", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text("Qty", modifier = Modifier.width(60.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        Text("Harga", modifier = Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        Text("Jumlah", modifier = Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                        // This empty 40dp slot mirrors the spacer at the end of each detail row.
                        Spacer(modifier = Modifier.width(40.dp))
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    // An empty list shows "Memuat..." whether the details are still loading or
                    // have loaded with no lines, so a return with no detail lines keeps showing
                    // this text.
                    if (details.isEmpty()) {
                        Text("Memuat...", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // forEach composes every detail line at once inside this single lazy item,
                        // so a long detail list is not virtualised.
                        details.forEach { detail ->
                            val rowModifier = Modifier.fillMaxWidth()

                            Row(modifier = rowModifier, verticalAlignment = Alignment.Top) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = detail.namaBarang ?: "",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The reason line appears only when reason is non-null, and
                                    // its text comes from translateExpiredReason.
                                    detail.reason?.let {
                                        Text(
                                            text = "Alasan: ${translateExpiredReason(it)}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.error,
                                            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic
                                        )
                                    }
                                }
                                // Qty is converted to Double and passed through formatCurrency, so
                                // it follows the same number formatting as the money columns. A
                                // null qty shows as 0.
                                Text(
                                    text = "${formatCurrency(detail.qty?.toDouble() ?: 0.0)}",
                                    modifier = Modifier.width(60.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.End,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // A null harga shows as 0.
                                Text(
                                    text = formatCurrency(detail.harga ?: 0.0),
                                    modifier = Modifier.width(100.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.End,
                                )
                                // subHarga is shown as stored, not worked out from qty times
                                // harga. A null subHarga shows as 0.
                                Text(
                                    text = formatCurrency(detail.subHarga ?: 0.0),
                                    modifier = Modifier.width(100.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.End,
                                    fontWeight = FontWeight.Bold
                                )
                                // This spacer matches the header's trailing 40dp so the three
                                // number columns line up with their headings.
                                Spacer(modifier = Modifier.width(40.dp))
                            }
                            // A divider follows every line, including the last, so the panel ends
                            // with a divider.
                            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
                        }
                    }
                }
            }
        }
    }
}
