package snr.keikopos.feature

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.night800
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.successSoft

/**
 * Voyager screen. Logout replaces it with LoginScreen.
 */
class MainScreen : Screen {
    /**
     * Bar atas: judul, lencana status, dan tombol logout.
     * Tinggi tetap 120dp kecuali pada layar lebar dalam posisi landscape.
     */
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    private fun TopBar(
        isLandscape: Boolean,
        isWideScreen: State<Boolean>,
        appVersion: String,
        selectedItem: State<BottomNavItem?>,
        perusahaanName: String,
        sessionManager: SessionManager,
        dateTime: MutableState<String>,
        navigator: Navigator,
        isSyncing: State<Boolean>,
        unsyncedCount: State<Int>,
        terminalId: MutableState<String>,
        apiCloudVps: MutableState<Boolean>,
        locationLabel: MutableState<String>,
        userId: MutableState<String>,
        userName: MutableState<String>,
    ) {
        TopAppBar(
            modifier =
                if (isWideScreen.value && isLandscape) {
                    Modifier
                } else {
                    Modifier.height(120.dp)
                },
            windowInsets = TopAppBarDefaults.windowInsets,
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            title = {
                TopBarTitle(appVersion, selectedItem, isWideScreen, perusahaanName,   sessionManager )
            },
            actions = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label and spinner appear only while a sync runs. They sit before the
                    // pending badge, so the count stays visible during the sync.
                    if (isSyncing.value) {
                        Text(
                            text = "Syncing...",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }

                    // The pending badge appears only for a positive count. Zero and negative
                    // values hide it and its spacer.
                    if (unsyncedCount.value > 0) {
                        BadgeBox(
                            text = "${unsyncedCount.value} Pending",
                            color = MaterialTheme.colorScheme.errorContainer,
                            fg = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Spacer(Modifier.width(6.dp))
                    }

                    // The TID, mode, location, user and clock badges appear only on wide screens.
                    // Narrow layouts keep only the sync state, pending count and logout.
                    if (isWideScreen.value) {
                        // TERMINAL ID
                        if (terminalId.value.isNotBlank()) {
                            // A blank terminal ID drops both the badge and its spacer, so the mode
                            // badge moves left without a double gap.
                            BadgeBox(
                                text = "TID: ${terminalId.value}",
                                color = neonAqua,
                                fg = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(Modifier.width(6.dp))
                        }

                        // API MODE
                        BadgeBox(
                            text = if (apiCloudVps.value) "CLOUD_VPS" else "STAND_ALONE",
                            color = if (apiCloudVps.value) successSoft else errorSoft,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(6.dp))

                        // LOCATION
                        BadgeBox(
                            text = " ${locationLabel.value}",
                            color = night800,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(6.dp))

                        // USER
                        val displayUser = if (userId.value.isNotBlank() && userName.value.isNotBlank()) {
                            "${userId.value} - ${userName.value}"
                        } else {
                            // With only one of the two set, that one is shown alone, e.g. userId
                            // "7" and blank userName gives "User: 7". Both blank gives "User: -".
                            userName.value.ifBlank {
                                userId.value.ifBlank { "-" }
                            }
                        }
                        BadgeBox(
                            text = "User: $displayUser",
                            color = MaterialTheme.colorScheme.primary,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.width(6.dp))

                        // DATE TIME
                        BadgeBox(
                            text = " ${dateTime.value}",
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            fg = MaterialTheme.colorScheme.onSurface,
                        )
                        // This gap is wider than the 6dp between badges to set the logout button
                        // apart from the status row.
                        Spacer(Modifier.width(15.dp))
                    }

                    // Keyed on sessionManager and navigator, so the same lambda is reused across
                    // recompositions and is rebuilt only when either of them changes.
                    val handleLogout = remember(sessionManager, navigator) {
                        {
                            // 1. Hapus sesi user yang sedang aktif
                            sessionManager.userId = null
                            sessionManager.userName = null
                            sessionManager.level = null
                            sessionManager.keikoToken = null

                            // 2. Hapus pilihan "Ingat Saya" dan hak akses
                            sessionManager.rememberedUserName = null
                            sessionManager.rememberedPassword = null
                            // Setting rememberMeUser to false and nulling the stored credentials
                            // stops the login screen from refilling or reusing the previous user's
                            // password.
                            sessionManager.rememberMeUser = false
                            sessionManager.currentHakAkses = null
                            // replaceAll clears the back stack, so Back cannot return to this
                            // screen after logout. The session fields are nulled before this call,
                            // so LoginScreen never sees the old user. sessionManager.id is not
                            // cleared and carries over to the login screen.
                            navigator.replaceAll(LoginScreen(id = sessionManager.id))
                        }
                    }

                    IconButton(onClick = handleLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Logout", tint = Color.Red)
                    }
                }
            },
        )
    }

}
