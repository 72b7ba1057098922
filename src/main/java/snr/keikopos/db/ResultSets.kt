package snr.keikopos.db

import java.sql.ResultSet

/** The column's value, or null when it is SQL NULL (getDouble/getInt would give 0). */
internal fun ResultSet.doubleOrNull(column: String): Double? = getDouble(column).takeUnless { wasNull() }

/**
 * Same rule as doubleOrNull: SQL NULL gives null, not 0.
 */
internal fun ResultSet.intOrNull(column: String): Int? = getInt(column).takeUnless { wasNull() }
