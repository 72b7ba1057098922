package snr.keikopos.feature.laporan

import snr.keikopos.data.dataDirectory
import java.io.File

/** Folder for saved PDF reports: `reports` in the data directory, created on first use. */
fun getDefaultReportDir(): String = File(dataDirectory(), "reports").apply { mkdirs() }.path

/** Folder for Excel and CSV exports: `keikopos` in the system temp folder, created on first use. */
fun getTempDir(): String = File(System.getProperty("java.io.tmpdir"), "keikopos").apply { mkdirs() }.path
