/*
 * Declares eight fixed grouping choices as enum constants, in declaration order.
 */
package snr.keikopos.feature.laporan.penjualan

enum class SalesGroupBy { BARANG, NOTA, CUSTOMER, CARA_BAYAR, USER, TOP_SALES, SALES_USERS, SALES_STOCK }
