/*
 * Renders one row of the Cari Barang search results inside a lazy list. The class holds the result
 * list, the click callback, the selected index, the HPP flag, the per-location stock map and the
 * current location, and its invoke operator draws the item at a given index. Each row shows the
 * name and price, then badges for code, unit and HPP, then stock badges looked up in stockMap by
 * item code, with the current location placed last and in bold. selectedIndex and stockMap are
 * state read during composition, so changing either recomposes the rows that read them.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * Row item di hasil LazyColumn panel Cari Barang.
 */
class CariBarangItemContent(
    private val items: List<v_BarangModel>,
    private val onItemClick: (v_BarangModel) -> Unit,
    private val selectedIndex: MutableIntState,
    private val showHPP: Boolean,
    private val stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    private val currentLokasi: String,
) {

    /**
     * The index must lie within items, otherwise items[index] throws; the caller is expected to
     * pass the lazy list's own item index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only the row whose index equals selectedIndex is highlighted; for example, a value of 2
        // highlights the third row, and any value outside the list highlights none.
        val isSelected = index == selectedIndex.intValue
        val backgroundColor = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
        } else {
            Color.Transparent
        }
        // Keyed on the callback and the item, so clickable gets the same lambda across
        // recompositions and a new one only when either key changes.
        val onClick = remember(onItemClick, item) { { onItemClick(item) } }
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundColor)
                .clickable(onClick = onClick)
                .padding(horizontal = CommonUiDimens.spacingMd, vertical = CommonUiDimens.spacingSm)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null name shows as empty text; weight(1f) gives the name the leftover width,
                // so the price stays whole while the name is cut to one ellipsized line.
                Text(
                    text = item.nama ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null harga is shown as a formatted 0.
                Text(
                    text = (item.harga ?: 0.0).formatThousandSeparator(),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            // Detail row: kode (badge), satuan, HPP
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                BadgeBox(
                    text = item.kode,
                    color = MaterialTheme.colorScheme.outline,
                )
                // The unit badge is skipped when satuan is null, empty or only whitespace.
                if (!item.satuan.isNullOrBlank()) {
                    BadgeBox(
                        text = item.satuan ?: "",
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                // Takes up the free width so the HPP badge sits at the right edge.
                Spacer(Modifier.weight(1f))
                // HPP is shown only when showHPP is true, and a null hpp shows as 0.
                if (showHPP) {
                    BadgeBox(
                        text = "H: ${(item.hpp ?: 0.0).formatThousandSeparator()}",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 11.sp
                    )
                }
            }
            // Stock row: badge stok per lokasi
            val stokList = stockMap.value[item.kode].orEmpty()
            // The total covers every location, including the current one; an item code missing
            // from the map gives an empty list, a total of 0 and no stock badges at all.
            val totalStok = stokList.sumOf { it.stok }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Total stok badge (hanya tampil kalau ada data multi-lokasi)
                if (stokList.size > 1) {
                    // The total appears only when there is more than one location entry; for
                    // example, A with 3 and B with 2 gives the sum badge for 5.
                    BadgeBox(
                        text = "Σ${totalStok.formatThousandSeparator()}",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 10.sp,
                    )
                }
                // Badge lokasi lain
                stokList.filter { it.lokasi != currentLokasi }.forEach { ls ->
                    val color = if (ls.stok <= 0.0) {
                        // Zero or negative stock is drawn in the error color and positive stock in
                        // tertiary; badges keep the order of stokList.
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.tertiary
                    }
                    BadgeBox(
                        text = "${ls.lokasi}:${ls.stok.formatThousandSeparator()}",
                        color = color,
                        fontSize = 10.sp,
                    )
                }
                // Lokasi saat ini (tebal)
                val single = stokList.find { it.lokasi == currentLokasi }
                // If the current location has no entry, no bold badge is drawn and only the other
                // locations appear.
                if (single != null) {
                    val color = if (single.stok <= 0.0) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.tertiary
                    }
                    // Drawn after the other-location badges, with ExtraBold weight to set the
                    // current location apart.
                    BadgeBox(
                        text = "${single.lokasi}:${single.stok.formatThousandSeparator()}",
                        color = color,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
            
            // Every row ends with a faint divider, the last row included.
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )
        }
    }
}
