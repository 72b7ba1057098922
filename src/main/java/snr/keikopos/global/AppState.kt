package snr.keikopos.global

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import snr.keikopos.feature.NavigationItem

/** アプリ全体で共有する UI 状態 */
object AppState {
    /**
     * Each flag is a Compose mutable state, so composables that read it recompose when it is set.
     * All start false until set.
     */
    private val _isWideScreen = mutableStateOf(false)
    private val _isHardwareKeyboardAvailable = mutableStateOf(false)
    private val _bluetoothPermissionGranted = mutableStateOf(false)
    /**
     * Home is the selection until something assigns another item.
     */
    private val _selectedNavigationItem = mutableStateOf(NavigationItem.Home)

    /**
     * Read-only State views let callers observe changes without being able to write them.
     */
    val isWideScreenState: State<Boolean> get() = _isWideScreen

    val isHardwareKeyboardAvailableState: State<Boolean> get() = _isHardwareKeyboardAvailable

    val bluetoothPermissionGrantedState: State<Boolean> get() = _bluetoothPermissionGranted

    val selectedNavigationItemState: State<NavigationItem> get() = _selectedNavigationItem

    /**
     * Plain property wrappers read or write the same state objects, so setting here still triggers
     * recomposition.
     */
    var isWideScreen: Boolean
        get() = _isWideScreen.value
        set(value) {
            _isWideScreen.value = value
        }

    var isHardwareKeyboardAvailable: Boolean
        get() = _isHardwareKeyboardAvailable.value
        set(value) {
            _isHardwareKeyboardAvailable.value = value
        }

    var bluetoothPermissionGranted: Boolean
        get() = _bluetoothPermissionGranted.value
        set(value) {
            _bluetoothPermissionGranted.value = value
        }

    var selectedNavigationItem: NavigationItem
        get() = _selectedNavigationItem.value
        set(value) {
            _selectedNavigationItem.value = value
        }
}
