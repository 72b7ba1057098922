package snr.keikopos.data

import java.io.File
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * App settings kept as key/value pairs in `settings.properties` in the data directory.
 * Every read and write goes to the file, so several instances never overwrite each other's keys.
 */
class AppSettingService(dir: File = dataDirectory()) {
    private val file = File(dir, "settings.properties")

    /**
     * The file is read again on every call, so values written by another instance are seen at
     * once.
     */
    fun getItem(key: String): String? = synchronized(lock) { load().getProperty(key) }

    fun setItem(key: String, value: String) = synchronized(lock) {
        val props = load()
        props.setProperty(key, value)
        // The whole file is rewritten with every key loaded just above. The shared lock keeps two
        // writers from losing each other's keys.
        file.outputStream().use { props.store(it, null) }
    }

    /**
     * Strict parsing: only "true" or "false" count. Anything else, or a missing key, gives the
     * default.
     */
    fun getBooleanItem(key: String, default: Boolean): Boolean = getItem(key)?.toBooleanStrictOrNull() ?: default

    fun setBooleanItem(key: String, value: Boolean) = setItem(key, value.toString())

    fun clearAll() {
        // Deleting the file puts every setting, the receipt layouts included, back to its default.
        synchronized(lock) { file.delete() }
    }

    // Receipt layouts: characters per line, name length, items per page, line feeds after printing.
    var mediumCpl by intItem(84)
    var mediumLenNama by intItem(30)
    var mediumIpp by intItem(10)
    var mediumLf by intItem(4)
    var wartelCpl by intItem(42)
    var wartelLenNama by intItem(18)
    var wartelIpp by intItem(15)
    var wartelLf by intItem(4)

    var promoText: String
        get() = getItem("promoText") ?: ""
        set(value) = setItem("promoText", value)

    fun getBarcodeLabelSize(): String = getItem("barcodeLabelSize") ?: ""

    fun setBarcodeLabelSize(label: String) = setItem("barcodeLabelSize", label)

    /** The store name printed on labels: the one the session holds. */
    fun getStoreName(): String = SessionManager.getInstance().storeName

    /** The printer labels go to: the barcode printer chosen in the settings; null or blank when none. */
    fun getBarcodePrinterType(): String? = SessionManager.getInstance().barcodePrinterName

    /**
     * A missing file reads as empty, so every getter falls back to its default.
     */
    private fun load() = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    /**
     * The key is the property name, so renaming a property leaves its stored value behind under
     * the old key. An unparsable number reads as the default.
     */
    private fun intItem(default: Int) = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            getItem(property.name)?.toIntOrNull() ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) =
            setItem(property.name, value.toString())
    }

    /**
     * One lock in the companion, shared by all instances, because they all write the same file.
     */
    private companion object {
        val lock = Any()
    }
}
