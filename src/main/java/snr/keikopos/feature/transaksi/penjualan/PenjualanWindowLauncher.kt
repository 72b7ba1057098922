package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.desktop.PenjualanWindowManager
import java.awt.GraphicsEnvironment

/** Opens a sale in a window of its own on the desktop, where a screen is attached. */
object PenjualanWindowLauncher {
    /**
     * Without a display AWT cannot open windows; check this before calling openWindow.
     */
    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless()

    fun openWindow() {
        PenjualanWindowManager.openWindow()
    }
}
