package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.data.SessionManager
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.global.BadgeBox

// Header block of the main screen's content column: the app name, version,
// selected item title, company name and two status badges.
class MainScreen : Screen {

    /**
     * Reading selectedItem.value and isWideScreen.value here makes this header recompose when
     * either state changes.
     */
    @Composable
    private fun HeaderContent(
        selectedItem: State<NavigationItem>,
        isWideScreen: State<Boolean>,
        sessionManager: SessionManager,
        appVersion: String,
        perusahaanName: String
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row (
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "KeikoPOS",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                // The top padding lowers the small version label inside the vertically centred
                // row.
                Text(
                    " v$appVersion",
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    " : ${selectedItem.value.title}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            // The 4dp gap between the two rows is added only on narrow screens. On wide screens
            // the rows sit flush.
            if (!isWideScreen.value) {
                Spacer(modifier = Modifier.height(4.dp))
            }
            Row (
                verticalAlignment = Alignment.CenterVertically
            ){
                Text(
                    perusahaanName,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // The type badge and its 8dp spacer appear only when muType is non-null and not
                // blank, so an empty or whitespace value leaves no stray gap after the company
                // name.
                sessionManager.muType?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(8.dp))
                    BadgeBox(
                        text = it,
                        color = MaterialTheme.colorScheme.secondary,
                        fg = MaterialTheme.colorScheme.onSurface
                    )
                }
                // The expiry badge follows the same rule. Its 4dp spacer sits after whichever came
                // last, the company name or the type badge.
                sessionManager.muExpired?.takeIf { it.isNotBlank() }?.let {
                    Spacer(modifier = Modifier.width(4.dp))
                    BadgeBox(
                        text = formatDateStringRegional(it),
                        color = MaterialTheme.colorScheme.tertiary,
                        fg = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}
