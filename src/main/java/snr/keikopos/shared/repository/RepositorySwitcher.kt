/*
 * Builds a single shared context and a local-only copy of it, then makes every repository over one
 * of the two. Each repository keeps the context itself, not a copy of the mode, and reads the mode
 * on each use. So a mode change made later reaches repositories that already exist.
 */
package snr.keikopos.shared.repository

/**
 * One of each repository over one [repoContext]. Every repository keeps its data in the local
 * database; [setMode] decides whether their uploads and downloads reach the server. The
 * `local…` repositories never send, whatever the mode.
 */
class RepositorySwitcher(val repoContext: RepoContext = RepoContext()) {
    /**
     * This must be declared before the repositories that use it, since property initialisers run
     * in order. Because its mode is fixed at STAND_ALONE, setMode never changes it.
     */
    private val localContext = repoContext.localOnly()

    fun setMode(mode: OperationMode) {
        // Once set, the mode is fixed: the context no longer reads operationMode from the session.
        // The field is volatile, so other threads see the change at their next call.
        repoContext.mode = mode
    }

    val authRepository = AuthRepository(repoContext)
    val userRepository = UserRepository(repoContext)
    /**
     * This has the same database as userRepository, but it stays STAND_ALONE in every mode.
     */
    val localUserRepository = UserRepository(localContext)
    val hakAksesRepository = HakAksesRepository(repoContext)
    val customerRepository = CustomerRepository(repoContext)
    val barangRepository = BarangRepository(repoContext)
    val barangMultiPriceRepository = BarangMultiPriceRepository(repoContext)
    val jenisRepository = JenisRepository(repoContext)
    val lokasiRepository = LokasiRepository(repoContext)
    val stockOpnameRepository = StockOpnameRepository(repoContext)
    /**
     * This works on the same database as stockOpnameRepository, but its context never goes online.
     */
    val localStockOpnameRepository = StockOpnameRepository(localContext)
    val transferStockRepository = TransferStockRepository(repoContext)
    val beliRepository = BeliRepository(repoContext)
    val jualRepository = JualRepository(repoContext)
    val returJualRepository = ReturJualRepository(repoContext)
    val returBeliRepository = ReturBeliRepository(repoContext)
    val supplierRepository = SupplierRepository(repoContext)
    val edcRepository = EdcRepository(repoContext)
    val biayaRepository = BiayaRepository(repoContext)
    val perusahaanRepository = PerusahaanRepository(repoContext)
    val mopulPrepaidRepository = MopulPrepaidRepository(repoContext)
    val kasRepository = KasRepository(repoContext)
    val biayaOperasionalRepository = BiayaOperasionalRepository(repoContext)
    val hutangRepository = HutangRepository(repoContext)
    val piutangRepository = PiutangRepository(repoContext)
    val coaRepository = CoARepository(repoContext)
    val jurnalRepository = JurnalRepository(repoContext)
}
