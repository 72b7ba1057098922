package snr.keikopos.hardware

import javax.print.DocFlavor
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet

/**
 * Sends raw data (ESC/POS text, label commands) to a printer of this computer, found by its name
 * through `javax.print` (on Linux the CUPS queues, on Windows the installed printers).
 */
class PrinterManager {

    /** The names of the printers that accept raw data; empty when none is installed. */
    val availablePrinters: List<String>
        get() = rawServices().map { it.name }

    /** A desktop program needs no permission to print. */
    fun hasPermissions(): Boolean = true

    /**
     * Does nothing, since [hasPermissions] is always true here.
     */
    fun requestPermissions() {}

    /**
     * Prints [raw] on the printer called [name]. Each character goes out as one byte (ISO-8859-1),
     * so ESC/POS control characters pass unchanged; characters above U+00FF become '?'.
     * Throws when no printer has that name or the printer refuses the job.
     */
    fun printReceipt(name: String, raw: String) = printBytes(name, raw.toByteArray(Charsets.ISO_8859_1))

    /** Prints [data] as it is on the printer called [name]; throws when no printer has that name. */
    fun printBytes(name: String, data: ByteArray) {
        val service = findPrinter(name) ?: throw IllegalStateException("Printer \"$name\" tidak ditemukan")
        // AUTOSENSE with an empty attribute set sends the bytes unchanged and leaves the printer
        // on its default settings.
        val doc = SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null)
        service.createPrintJob().print(doc, HashPrintRequestAttributeSet())
    }

    /** The printer called [name]; an exact match first, then one that differs only in case. */
    private fun findPrinter(name: String): PrintService? {
        val services = rawServices()
        // An exact match wins even when another printer differs only in case. The fallback also
        // ignores spaces around [name].
        return services.firstOrNull { it.name == name } ?: services.firstOrNull { it.name.equals(name.trim(), true) }
    }

    /**
     * Looked up again on every call, so a printer added while the app runs shows up. Only services
     * that take raw byte arrays are listed.
     */
    private fun rawServices(): List<PrintService> =
        PrintServiceLookup.lookupPrintServices(DocFlavor.BYTE_ARRAY.AUTOSENSE, null).toList()
}

/** The printer access of this platform (desktop: `javax.print`). */
fun getPrinterManager(): PrinterManager = PrinterManager()
