package snr.keikopos.data

import java.io.File

/**
 * The folder that holds the database, `session.properties` and `settings.properties`:
 * the system property `keikopos.home` when set, otherwise `~/.keikopos`.
 */
internal fun dataDirectory(): File =
    File(System.getProperty("keikopos.home") ?: File(System.getProperty("user.home"), ".keikopos").path)
        .apply { mkdirs() }
