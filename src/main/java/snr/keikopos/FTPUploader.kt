/*
 * Uploads a local directory tree to an FTP server, keeping each file's relative path under a
 * remote base path. The command-line main reads its arguments and hands them to runUpload.
 * runUpload connects, logs in and switches to passive binary mode. For each local file it then
 * creates the missing remote directories, compares against the remote listing and stores the file.
 * It always logs out and disconnects at the end.
 */
package snr.keikopos

import java.io.File
import java.io.FileInputStream
import kotlin.system.exitProcess
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

/**
 * Simple reusable FTP uploader utility.
 *
 * Uploads files preserving relative path structure.
 */
fun main(args: Array<String>) {
    if (args.size < 5) {
        System.err.println("Usage: FTPUploader <localDir> <remoteBase> <host> <user> <password>")
        return
    }
    val localDir = File(args[0])
    val remoteBase = args[1].replace('\\','/')
    val host = args[2]
    val user = args[3]
    val pass = args[4]
    // Dry run is enabled only when the sixth argument is exactly "--dry"; any other value is
    // ignored.
    val dryRun = args.getOrNull(5) == "--dry"
    try {
        runUpload(localDir, remoteBase, host, user, pass, dryRun, { println(it) }, { System.err.println(it) })
    } catch (t: Throwable) {
        // Only thrown errors give exit status 2; a missing directory or failed login is reported
        // through the error callback and main returns normally.
        t.printStackTrace(); exitProcess(2)
    }
}

fun runUpload(
    localDir: File,
    remoteBase: String,
    host: String,
    user: String,
    pass: String,
    dryRun: Boolean = false,
    info: (String) -> Unit = { println(it) },
    error: (String) -> Unit = { System.err.println(it) },
    port: Int = FTP.DEFAULT_PORT
) {
    if (!localDir.exists() || !localDir.isDirectory) {
        error("Local updates directory not found: ${localDir.absolutePath}"); return
    }
    val ftp = FTPClient()
    try {
        info("Connecting $host ...")
        ftp.connect(host, port)
        if (!ftp.login(user, pass)) { error("FTP login failed for user $user"); return }
        ftp.enterLocalPassiveMode()
        ftp.setFileType(FTP.BINARY_FILE_TYPE)
        // The root directory itself is walked too, but the isFile filter drops every directory, so
        // only regular files are counted and uploaded.
        val files = localDir.walkTopDown().filter { it.isFile }.toList()
        val uploaded = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        for (local in files) {
            val rel = local.relativeTo(localDir).invariantSeparatorsPath
            // Either form of base yields one separator: base "/pos" or "/pos/" with rel
            // "img/a.png" both give "/pos/img/a.png".
            val remotePath = if (remoteBase.endsWith("/")) remoteBase + rel else "$remoteBase/$rel"
            val remoteDir = remotePath.substringBeforeLast('/')
            ensureRemoteDirs(ftp, remoteDir)
            val existsRemote = ftp.listFiles(remotePath).firstOrNull()
            // A file is sent when the remote listing is empty, when its relative path is exactly
            // config.xml in any letter case, or when sizes differ; a changed file of equal size is
            // skipped.
            val needs = existsRemote == null || rel.equals("config.xml", true) || existsRemote.size != local.length()
            if (!needs) { skipped.add(rel); continue }
            // A dry run still counts the file as uploaded, so the summary shows what would be
            // sent.
            if (dryRun) { info("[DRY] Would upload: $rel -> $remotePath"); uploaded.add(rel); continue }
            FileInputStream(local).use { fis ->
                val ok = ftp.storeFile(remotePath, fis)
                if (ok) { info("Uploaded: $rel -> $remotePath"); uploaded.add(rel) } else error("Failed to upload: $rel -> $remotePath")
            }
        }
        info("--- Upload summary ---")
        info("Total local files scanned: ${files.size}")
        info("Uploaded: ${uploaded.size}")
        info("Skipped (unchanged): ${skipped.size}")
    } finally {
        // Errors from logout and disconnect are swallowed so they cannot replace an exception
        // already thrown from the try block.
        if (ftp.isConnected) { try { ftp.logout() } catch (_: Exception) {}; try { ftp.disconnect() } catch (_: Exception) {} }
    }
}

/**
 * Builds the path one segment at a time, so "/pos/img" tries "/pos" then "/pos/img", creating each
 * one that cannot be entered; a leading slash is always added, and the working directory is left
 * changed.
 */
private fun ensureRemoteDirs(ftp: FTPClient, remoteDir: String) {
    if (remoteDir.isEmpty() || remoteDir == "/") return
    val parts = remoteDir.trimStart('/').split('/')
    var path = ""
    for (p in parts) {
        path += "/$p"
        if (!ftp.changeWorkingDirectory(path)) {
            if (ftp.makeDirectory(path)) ftp.changeWorkingDirectory(path)
        }
    }
}
