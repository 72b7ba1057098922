package snr.keikopos.data

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.serialization.json.Json
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.UsersModel
import java.io.File
import java.util.Properties
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The signed-in tenant (master account), the signed-in user, and this terminal's settings.
 * Every value is kept in `session.properties` in the data directory, so it survives a restart.
 * Users, access rights and the company from the master login go into the database.
 */
class SessionManager(dir: File) {
    private val file = File(dir, "session.properties")
    /**
     * Loaded once, when the instance is built. Writes made by other processes show up only after
     * refreshLocalData.
     */
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    // --- Master account (tenant) ---
    var id by stringOrNull()
    var muEmail by stringOrNull()
    var muPassword by stringOrNull()
    var muType by stringOrNull()
    var muNama by stringOrNull()
    var muExpired by stringOrNull()
    var muRegistered by stringOrNull()
    var isRememberMeMaster by boolean(false)
    var keikoToken by stringOrNull()

    /** The signed licence token; the API clients send it as the Bearer token. */
    var jwtToken by stringOrNull()

    // --- Local user ---
    var userId by stringOrNull()
    var userName by stringOrNull()
    var level by stringOrNull()
    var rememberedUserName by stringOrNull()
    var rememberedPassword by stringOrNull()
    var rememberMeUser by boolean(false)

    /** The access rights of the signed-in user; null when nobody is signed in. */
    var currentHakAkses: HakAksesModel?
        get() = props.getProperty("currentHakAkses")?.let {
            // JSON that no longer decodes reads as null, the same as nobody signed in.
            runCatching { Json.decodeFromString(HakAksesModel.serializer(), it) }.getOrNull()
        }
        set(value) = put("currentHakAkses", value?.let { Json.encodeToString(HakAksesModel.serializer(), it) })

    /** True when the signed-in user's access rights hold [menu]; a right grants both "READ" and "WRITE". */
    @Suppress("UNUSED_PARAMETER")
    fun isAuthorized(menu: String, perm: String): Boolean = currentHakAkses?.let { hasPermission(it, menu) } == true

    // --- Company / store ---
    private var perusahaanCache: PerusahaanEntity? = null
    private var perusahaanLoaded = false

    /** The company stored by the master login, read from the database once and then kept. */
    val currentPerusahaan: PerusahaanEntity?
        get() = synchronized(this) {
            if (!perusahaanLoaded) {
                perusahaanCache = runCatching { DatabaseHelper.database.perusahaanDao().selectAll().firstOrNull() }.getOrNull()
                perusahaanLoaded = true
            }
            perusahaanCache
        }

    /** The company logo, decoded by the main screen; kept in memory only. */
    var comBitmap: ImageBitmap? = null
    var storeName by string("")
    var storeAddress by string("")
    var storePhone by string("")
    var storeNpwp by string("")

    // --- Terminal / device / server ---
    var terminalId by string("")
    var deviceId by string("")

    /** An `OperationMode` name: STAND_ALONE, LOCAL_LAN or CLOUD_VPS. */
    var operationMode by string("STAND_ALONE")
    var localServerIp by string("")
    var cloudServerUrl by string("")
    var lokasi by string("TK")

    /** Set by the main screen's low-stock and billing checks; kept in memory only. */
    var smallStok = false

    fun updateTerminalId(terminalId: String) {
        this.terminalId = terminalId
    }

    // --- POS and printer preferences ---
    var themeOption by string("System")
    var styleVariant by string("Default")
    var printerName by string("")
    /**
     * Kept as text, e.g. "58"; readers parse it themselves.
     */
    var printerWidth by string("58")
    var printerSupportAutocut by boolean(false)
    var barcodePrinterName by string("")
    var barcodePrinterWidth by string("40")
    var printerFormat: ReceiptFormat
        get() = props.getProperty("printerFormat")
            ?.let { name -> ReceiptFormat.entries.firstOrNull { it.name == name } } ?: ReceiptFormat.POS
        set(value) = put("printerFormat", value.name)
    var manualPrice by boolean(false)
    var autoQty by boolean(false)
    var autoDisc by boolean(false)
    var bukaMalam by boolean(false)
    var isPpobExpanded by boolean(false)
    var isCustomerInfoExpanded by boolean(false)
    var pointKonversi: Double
        get() = props.getProperty("pointKonversi")?.toDoubleOrNull() ?: 0.0
        set(value) = put("pointKonversi", value.toString())
    var supportCashDrawer by boolean(false)
    var cashDrawerOpenWithoutPrint by boolean(false)
    var supportPoleDisplay by boolean(false)
    var poleDisplayComPort by string("")

    // --- IAK / PPOB ---
    var iakPhone by stringOrNull()
    var iakApiKey by stringOrNull()

    // Upsell margins per PPOB product group: a number as text, or "" for none.
    var pulsaUpsell by string("")
    var postpaidUpsell by string("")
    var plnUpsell by string("")
    var etollUpsell by string("")
    var dataUpsell by string("")
    var gameUpsell by string("")
    var voucherUpsell by string("")
    var pgnUpsell by string("")
    var emeteraiUpsell by string("")
    var otherUpsell by string("")

    // --- Data from the master login, stored in the database ---
    fun replaceUsers(users: List<UsersModel>) = DatabaseHelper.database.usersDao().replaceAll(users)

    fun replacePerusahaan(list: List<PerusahaanEntity>) {
        DatabaseHelper.database.perusahaanDao().replaceAll(list)
        // The flag is reset after the new rows are written, so the next read loads them.
        synchronized(this) { perusahaanLoaded = false }
    }

    fun replaceHakAkses(list: List<HakAksesModel>) = DatabaseHelper.database.hakAksesDao().replaceAll(list)

    /** Forgets every session value (master account, user, terminal settings) and deletes the file. */
    fun clear() = synchronized(this) {
        props.clear()
        file.delete()
        comBitmap = null
        smallStok = false
        perusahaanLoaded = false
    }

    /** Reads the session file and the company again, so values written elsewhere show up. */
    fun refreshLocalData() = synchronized(this) {
        props.clear()
        // Every setter writes at once, so dropping the in-memory values here loses nothing.
        if (file.exists()) file.inputStream().use { props.load(it) }
        perusahaanLoaded = false
    }

    /**
     * Each single set rewrites the whole file. mkdirs recreates the folder if it was removed after
     * start.
     */
    private fun put(key: String, value: String?) = synchronized(this) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }

    private fun stringOrNull() = object : ReadWriteProperty<SessionManager, String?> {
        // Setting null removes the key, so it reads as null again.
        override fun getValue(thisRef: SessionManager, property: KProperty<*>): String? = props.getProperty(property.name)
        override fun setValue(thisRef: SessionManager, property: KProperty<*>, value: String?) = put(property.name, value)
    }

    private fun string(default: String) = object : ReadWriteProperty<SessionManager, String> {
        // The default applies only to a missing key. A stored "" reads back as "".
        override fun getValue(thisRef: SessionManager, property: KProperty<*>): String = props.getProperty(property.name) ?: default
        override fun setValue(thisRef: SessionManager, property: KProperty<*>, value: String) = put(property.name, value)
    }

    private fun boolean(default: Boolean) = object : ReadWriteProperty<SessionManager, Boolean> {
        override fun getValue(thisRef: SessionManager, property: KProperty<*>): Boolean =
            props.getProperty(property.name)?.toBooleanStrictOrNull() ?: default
        override fun setValue(thisRef: SessionManager, property: KProperty<*>, value: Boolean) = put(property.name, value.toString())
    }

    companion object {
        /** The app's one session, on the data directory (`keikopos.home` or `~/.keikopos`). */
        @get:JvmName("instance")
        val instance: SessionManager by lazy { SessionManager(dataDirectory()) }

        fun getInstance(): SessionManager = instance
    }
}
