package snr.keikopos.shared.repository

/**
 * Where the data lives. The names equal the strings SessionManager stores, so
 * `OperationMode.valueOf(sessionManager.operationMode)` works.
 */
enum class OperationMode {
    /** Local database only; nothing leaves the machine. */
    STAND_ALONE,

    /** Local database, synced with a server on the LAN (`http://<ip>:8080`). */
    LOCAL_LAN,

    /** Local database, synced with the cloud server. */
    CLOUD_VPS
}
