package snr.keikopos.db.entities

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import snr.keikopos.models.HakAksesModel

/** The keys of this hak akses' JSON key list; none when it cannot be read. */
fun HakAksesModel.aksesKeys(): List<String> =
    runCatching { Json.decodeFromString(ListSerializer(String.serializer()), akses) }.getOrDefault(emptyList())

/** True when the JSON key list of [hakAkses] holds [key]; false for an empty or unreadable list. */
fun hasPermission(hakAkses: HakAksesModel, key: String): Boolean = hakAkses.aksesKeys().contains(key)

/** Same as [hasPermission] with this hak akses. */
@JvmName("hasPermissionExt")
fun HakAksesModel.hasPermission(key: String): Boolean = hasPermission(this, key)
