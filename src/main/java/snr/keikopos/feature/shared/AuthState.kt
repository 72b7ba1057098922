package snr.keikopos.feature.shared

import snr.keikopos.db.entities.UserEntity

/** Supervisor authorisation asked for by a transaction screen: the popup and what was entered. */
data class AuthState(
    val isShowAuthPopup: Boolean = false,
    val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "",
    val authErrorMessage: String? = null,
)
