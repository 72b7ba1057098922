package snr.keikopos.db.entities

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import snr.keikopos.models.HakAksesModel

/** True when the JSON key list of [hakAkses] holds [key]; false for an empty or unreadable list. */
fun hasPermission(hakAkses: HakAksesModel, key: String): Boolean =
    runCatching { Json.decodeFromString(ListSerializer(String.serializer()), hakAkses.akses) }
        .getOrDefault(emptyList())
        .contains(key)

/** Same as [hasPermission] with this hak akses. */
@JvmName("hasPermissionExt")
fun HakAksesModel.hasPermission(key: String): Boolean = hasPermission(this, key)
