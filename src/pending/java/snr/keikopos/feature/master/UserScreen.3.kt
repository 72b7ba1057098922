package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonDivider
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.UsersModel

/**
 * Each known level gets its own container color from the current scheme, so the badges follow
 * light and dark themes. Any other level string falls back to surfaceVariant.
 */
private fun UsersModel.getLevelColor(scheme: ColorScheme): Color {
    return when (this.level) {
        Del_UserLevel.adminEng -> scheme.tertiaryContainer // Warna berbeda untuk Admin
        Del_UserLevel.cashierEng -> scheme.secondaryContainer
        Del_UserLevel.waiterEng -> scheme.primaryContainer
        else -> scheme.surfaceVariant
    }
}

@Composable
private fun UserScreen_UserListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    userItem: MutableState<UsersModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // --- Header dan Pencarian ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This checks CommonUiDimens directly, while the search width below uses the
            // isWideScreen state. The title shows only on wide screens, so on narrow screens the
            // search field takes the row by itself.
            if (CommonUiDimens.isWideScreen())
                Text(
                    text = "Daftar User",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            CommonCompactOutlinedInput(
                value = searchText.value, onValueChange = { searchText.value = it },
                label = "Cari", placeholder = "User id atau nama...",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Cari User") },
                modifier = Modifier.width(if (isWideScreen.value) 200.dp else 150.dp)
            )
        }
        Spacer(Modifier.height(16.dp))

        // --- Judul Kolom ---
        val headerTextStyle = MaterialTheme.typography.bodySmall
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The header weights of 1, 1.5, 1 and a fixed 48dp must match the item row boxes
            // below, or the columns will not line up.
            Text("User id", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = headerTextStyle)
            Text("Username", modifier = Modifier.weight(1.5f), fontWeight = FontWeight.Bold, style = headerTextStyle) // Berikan bobot lebih
            Text("Level", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = headerTextStyle)
            // The action column is a fixed 48dp so that the 32dp icon button plus 4dp padding on
            // each side fits without taking any weight.
            Text("Aksi", modifier = Modifier.width(48.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = headerTextStyle)
        }
        HorizontalDivider()

        // --- DAFTAR ITEM ---
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by user id, so two users with the same id would break the list
            // because LazyColumn requires unique keys. Keys also keep row state attached to the
            // user when the filter changes.
            itemsIndexed(filteredUsers.value, key = { index, user -> user.userId }) { index, user ->
                val rowBackgroundColor = if (index % 2 == 1) CommonUiDimens.ZebraStripeColor else MaterialTheme.colorScheme.surface
                val textStyle = MaterialTheme.typography.bodySmall

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBackgroundColor)
                        .padding(vertical = 4.dp), // Padding vertikal per item
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. ID User
                    Box(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                        Text(user.userId, style = textStyle)
                    }
                    // 2. Username
                    Box(modifier = Modifier.weight(1.5f).padding(horizontal = 4.dp)) {
                        Text(user.userName, style = textStyle)
                    }
                    // 3. Level (dengan warna)
                    Box(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(user.getLevelColor(MaterialTheme.colorScheme))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                user.level.orEmpty(),
                                style = MaterialTheme.typography.labelSmall,
                                color = contentColorFor(user.getLevelColor(MaterialTheme.colorScheme))
                            )
                        }
                    }
                    // 4. Aksi (Ubah)
                    Box(modifier = Modifier.width(48.dp).padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
                        IconButton(
                            onClick = { userItem.value = user; isEdit.value = true; showListDialog.value = false },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(Icons.Default.Edit, "Ubah User", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                CommonDivider()
            }
        }
    }
}
