package snr.keikopos.db

import snr.keikopos.data.dataDirectory
import java.io.File

/** Opens the app's database (`keikopos.db` in the data directory) on first use and keeps it open. */
object DatabaseHelper {
    /**
     * Lazy: the schema is applied on first access, not at start-up.
     */
    val database: KeikoDatabase by lazy { KeikoDatabase(File(dataDirectory(), "keikopos.db")) }
}
