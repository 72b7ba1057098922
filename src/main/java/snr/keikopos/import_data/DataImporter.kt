/*
 * Copies seven kinds of records from a SQL Server source into the local KeikoDatabase. Each import
 * method runs one query through the reader, maps every row with SalesoftMapper, then upserts the
 * mapped entities in slices of batchSize. It reports progress through the callback before reading,
 * before saving, and after each slice. runAll calls the seven imports one after another and
 * gathers their counts into an ImportResult.
 */
package snr.keikopos.import_data

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase

/**
 * Each import method fetches its DAO from db when it runs.
 */
class DataImporter(private val db: KeikoDatabase = DatabaseHelper.database) {

    /**
     * Records per slice. Each record is still upserted on its own, so this only sets how often
     * progress is reported: 1,234 records give updates after 500, 1,000 and 1,234.
     */
    private val batchSize = 500

    /**
     * Snapshot handed to onProgress. The read-phase message carries the default total and current
     * of 0, because the row count is not known until the query returns.
     */
    data class ImportProgress(
        val step: String = "",
        val total: Int = 0,
        val current: Int = 0,
        val done: Boolean = false,
        val error: String? = null
    )

    /**
     * Per-table counts returned by runAll. Each value is the size of the mapped list, not the
     * number of rows that upsert actually changed.
     */
    data class ImportResult(
        val jenis: Int = 0,
        val lokasi: Int = 0,
        val barang: Int = 0,
        val barangMultiHarga: Int = 0,
        val customer: Int = 0,
        val supplier: Int = 0,
        val stock: Int = 0
    )

    suspend fun importJenis(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Jenis..."))
        /**
         * The whole result set is read and mapped before anything is written, so a failing query
         * or mapping leaves this table untouched.
         */
        val rows = reader.query(SalesoftMapper.QUERY_JENIS)
        val entities = rows.map { SalesoftMapper.toJenis(it) }
        val dao = db.jenisDao()

        /**
         * total is sent before the first write so a listener can size its display. With no rows,
         * this message (total 0) is the last one for the table.
         */
        onProgress(ImportProgress("Menyimpan Jenis...", total = entities.size))

        /**
         * Only the final slice can be shorter than batchSize, so index * batchSize + batch.size
         * equals the records saved so far. For 1,234 records the slices hold 500, 500 and 234,
         * giving current values of 500, 1,000 and 1,234. An empty list produces no slices.
         */
        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (e in batch) dao.upsert(e)
            onProgress(
                ImportProgress(
                    "Menyimpan Jenis...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        /**
         * map is one to one, so this equals the number of rows the query returned.
         */
        return entities.size
    }

    /**
     * Same read, map and sliced-upsert sequence as importJenis, applied to lokasi rows.
     */
    suspend fun importLokasi(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Lokasi..."))
        val rows = reader.query(SalesoftMapper.QUERY_LOKASI)
        val entities = rows.map { SalesoftMapper.toLokasi(it) }
        val dao = db.lokasiDao()

        onProgress(ImportProgress("Menyimpan Lokasi...", total = entities.size))

        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (e in batch) dao.upsert(e)
            onProgress(
                ImportProgress(
                    "Menyimpan Lokasi...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        return entities.size
    }

    /**
     * Same sequence as importJenis for barang rows. Progress messages use this table's own step
     * text.
     */
    suspend fun importBarang(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Barang..."))
        val rows = reader.query(SalesoftMapper.QUERY_BARANG)
        val entities = rows.map { SalesoftMapper.toBarang(it) }
        val dao = db.barangDao()

        onProgress(ImportProgress("Menyimpan Barang...", total = entities.size))

        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (b in batch) dao.upsert(b)
            onProgress(
                ImportProgress(
                    "Menyimpan Barang...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        return entities.size
    }

    /**
     * Same sequence for multi-price rows, written through barangMultiPriceDao.
     */
    suspend fun importBarangMultiHarga(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Barang Multi Harga..."))
        val rows = reader.query(SalesoftMapper.QUERY_BARANG_MULTI_HARGA)
        val entities = rows.map { SalesoftMapper.toBarangMultiHarga(it) }
        val dao = db.barangMultiPriceDao()

        onProgress(ImportProgress("Menyimpan Barang Multi Harga...", total = entities.size))

        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (b in batch) dao.upsert(b)
            onProgress(
                ImportProgress(
                    "Menyimpan Barang Multi Harga...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        return entities.size
    }

    /**
     * Same sequence for customer rows.
     */
    suspend fun importCustomer(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Customer..."))
        val rows = reader.query(SalesoftMapper.QUERY_CUSTOMER)
        val entities = rows.map { SalesoftMapper.toCustomer(it) }
        val dao = db.customerDao()

        onProgress(ImportProgress("Menyimpan Customer...", total = entities.size))

        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (c in batch) dao.upsert(c)
            onProgress(
                ImportProgress(
                    "Menyimpan Customer...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        return entities.size
    }

    /**
     * Same sequence for supplier rows.
     */
    suspend fun importSupplier(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Supplier..."))
        val rows = reader.query(SalesoftMapper.QUERY_SUPPLIER)
        val entities = rows.map { SalesoftMapper.toSupplier(it) }
        val dao = db.supplierDao()

        onProgress(ImportProgress("Menyimpan Supplier...", total = entities.size))

        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (s in batch) dao.upsert(s)
            onProgress(
                ImportProgress(
                    "Menyimpan Supplier...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        return entities.size
    }

    /**
     * Same sequence for stock rows. The step text here uses "Stok".
     */
    suspend fun importStock(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): Int {
        onProgress(ImportProgress("Membaca Stok..."))
        val rows = reader.query(SalesoftMapper.QUERY_STOCK)
        val entities = rows.map { SalesoftMapper.toStock(it) }
        val dao = db.stockDao()

        onProgress(ImportProgress("Menyimpan Stok...", total = entities.size))

        entities.chunked(batchSize).forEachIndexed { index, batch ->
            for (s in batch) dao.upsert(s)
            onProgress(
                ImportProgress(
                    "Menyimpan Stok...",
                    total = entities.size,
                    current = index * batchSize + batch.size
                )
            )
        }

        return entities.size
    }

    /**
     * Runs the imports strictly in sequence on the same reader and callback, so total and current
     * restart for each table. An exception stops the later imports and is passed to the caller.
     * Rows already upserted by earlier imports stay in place.
     */
    suspend fun runAll(
        reader: SqlServerReader,
        onProgress: (ImportProgress) -> Unit
    ): ImportResult {
        val jns = importJenis(reader, onProgress)
        val lok = importLokasi(reader, onProgress)
        val brg = importBarang(reader, onProgress)
        val bmp = importBarangMultiHarga(reader, onProgress)
        val cust = importCustomer(reader, onProgress)
        val supp = importSupplier(reader, onProgress)
        val stk = importStock(reader, onProgress)

        // Each field takes the count returned by the matching import, so a table with no rows
        // reports 0.
        return ImportResult(
            jenis = jns,
            lokasi = lok,
            barang = brg,
            barangMultiHarga = bmp,
            customer = cust,
            supplier = supp,
            stock = stk
        )
    }
}
