/*
 * Holds the app version string as a compile-time constant.
 */
package snr.keikopos

object BuildKonfig {
    const val APP_VERSION = "1.0.0"
}
