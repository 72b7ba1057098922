/*
 * Starts a pyftpdlib FTP server on a free loopback port before each test, serving a temporary root
 * with user "u", password "p" and write access, and stops it after each test. Each test fills a
 * local updates folder, calls runUpload toward /app/updates, and checks both the lines the upload
 * logs and the files that land under the server root. Together the tests pin three rules: a file
 * whose size matches the server copy counts as unchanged, config.xml is sent again even when
 * unchanged, and a dry run writes nothing.
 */
package snr.keikopos

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Uploads to a real FTP server on 127.0.0.1: Debian's python3-pyftpdlib, started for each test. */
class FTPUploaderTest {
    @TempDir
    lateinit var tmp: File

    private lateinit var root: File
    private lateinit var local: File
    private lateinit var server: Process
    private var port = 0

    @BeforeEach
    fun startServer() {
        root = File(tmp, "ftp-root").apply { mkdirs() }
        local = File(tmp, "updates").apply { mkdirs() }
        // Opening and closing a socket on port 0 gets a free port number from the system for the
        // server to bind next.
        port = ServerSocket(0).use { it.localPort }
        // The -w flag gives the FTP user write permission, so uploads can succeed. All server
        // output goes to ftpd.log, so a failed start can be reported with the server's own words.
        server = ProcessBuilder(
            "/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "$port", "-d", root.path, "-u", "u", "-P", "p", "-w"
        ).redirectErrorStream(true).redirectOutput(File(tmp, "ftpd.log")).start()
        // Polls until a TCP connect succeeds, with 100 ms between tries. It fails early with the
        // log text if the process has died, or after 15 s if the port never opens.
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(server.isAlive) { "FTP server did not start: " + File(tmp, "ftpd.log").readText() }
            check(System.currentTimeMillis() < deadline) { "FTP server did not open port $port" }
            Thread.sleep(100)
        }
    }

    @AfterEach
    fun stopServer() {
        // Waiting for the process to exit ensures the server has stopped before the temporary
        // directory is deleted.
        server.destroy()
        server.waitFor()
    }

    /**
     * Both callbacks feed one list, with error lines prefixed "ERR ", so a test can check counts
     * and the absence of failures in one place.
     */
    private fun upload(dry: Boolean = false): List<String> {
        val log = mutableListOf<String>()
        runUpload(local, "/app/updates", "127.0.0.1", "u", "p", dry, { log += it }, { log += "ERR $it" }, port)
        return log
    }

    @Test
    fun `files of equal size are skipped, changed sizes and config xml are sent again`() {
        File(local, "app.jar").writeText("12345")
        File(local, "lib/a.dll").apply { parentFile.mkdirs() }.writeText("abc")
        File(local, "config.xml").writeText("<c/>")
        val first = upload()
        // The `in` check is list membership, so the log must contain a line exactly equal to
        // "Uploaded: 3".
        assertTrue("Uploaded: 3" in first, first.toString())
        assertEquals("abc", File(root, "app/updates/lib/a.dll").readText())

        File(local, "app.jar").writeText("54321") // same size: counts as unchanged
        File(local, "lib/a.dll").writeText("abcd")
        val second = upload()
        // The two uploads are a.dll, whose size changed, and config.xml, which is unchanged but
        // always re-sent. The one skip is app.jar.
        assertTrue("Uploaded: 2" in second && "Skipped (unchanged): 1" in second, second.toString())
        // The server still holds the old content, which proves the same-size app.jar was not
        // re-sent.
        assertEquals("12345", File(root, "app/updates/app.jar").readText())
        assertEquals("abcd", File(root, "app/updates/lib/a.dll").readText())
        assertFalse(second.any { it.startsWith("ERR") }, second.toString())
    }

    @Test
    fun `a dry run lists the files and uploads nothing`() {
        File(local, "app.jar").writeText("12345")
        File(local, "config.xml").writeText("<c/>")
        val log = upload(dry = true)
        assertEquals(2, log.count { it.startsWith("[DRY] Would upload") }, log.toString())
        // The server root must hold no file at any depth after a dry run.
        assertEquals(emptyList(), root.walkTopDown().filter { it.isFile }.toList())
    }
}
