/*
 * Launches a local qBittorrent and Transmission daemon for the tests, each at most once per JVM
 * through a lazy property. Each gets a temporary directory and a config file written before
 * launch. It also gets a free port for its web or RPC interface, another for peers, and its output
 * logged to daemon.log. waitFor polls until the daemon answers HTTP, and a shutdown hook destroys
 * the process at JVM exit. makeTorrent writes a data file and a matching .torrent, so a pushed
 * torrent finds its data present.
 */
package de.brasatra.hdsky.downloader

import de.brasatra.hdsky.stubs.Bencode
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

/**
 * The real Debian daemons (qbittorrent-nox, transmission-daemon), started once per test JVM on
 * 127.0.0.1 with a temporary profile and all outbound discovery off (DHT, PeX, LSD, UPnP/NAT-PMP).
 */
object TestDaemons {
    /**
     * url is the base web or RPC address the clients connect to. saveDir is the download directory
     * written into the config.
     */
    class Daemon(val url: String, val username: String, val password: String, val saveDir: File, val process: Process)

    /**
     * Binding port 0 lets the OS pick a free port. The socket is closed after reading it, leaving
     * the port for the daemon.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * Tries up to 100 times, 150 ms apart, with a 500 ms connect and 1 s read timeout. Any HTTP
     * response, even an error code, counts as up, while a dead process fails at once with its log.
     */
    private fun waitFor(url: String, process: Process, log: File) {
        repeat(100) {
            check(process.isAlive) { "daemon exited: ${log.readText()}" }
            val ok = runCatching {
                (URL(url).openConnection() as HttpURLConnection).run { connectTimeout = 500; readTimeout = 1000; responseCode }
            }.isSuccess
            if (ok) return
            Thread.sleep(150)
        }
        error("daemon did not answer at $url: ${log.readText()}")
    }

    /**
     * Started only on first access, and the same daemon is shared by all tests in the JVM.
     */
    val qbittorrent: Daemon by lazy {
        val dir = Files.createTempDirectory("qbt-test").toFile()
        val save = File(dir, "downloads").apply { mkdirs() }
        val port = freePort()
        // The config must exist before launch, because the daemon reads it from the profile at
        // start.
        File(dir, "qBittorrent/config").mkdirs()
        File(dir, "qBittorrent/config/qBittorrent.conf").writeText(
            """
            [LegalNotice]
            Accepted=true

            [BitTorrent]
            Session\DHTEnabled=false
            Session\PeXEnabled=false
            Session\LSDEnabled=false
            Session\AnonymousModeEnabled=true
            Session\Interface=lo
            Session\InterfaceName=lo
            Session\DefaultSavePath=${save.absolutePath}
            Session\Port=${freePort()}

            [Network]
            PortForwardingEnabled=false

            [Preferences]
            WebUI\Address=127.0.0.1
            WebUI\Port=$port
            WebUI\UPnP=false
            Connection\UPnP=false
            """.trimIndent() + "\n"
        )
        val log = File(dir, "daemon.log")
        // --profile makes the daemon use the temporary directory for all its settings and state.
        val process = ProcessBuilder("qbittorrent-nox", "--profile=${dir.absolutePath}")
            .redirectErrorStream(true).redirectOutput(log).start()
        stopAtExit(process)
        // Readiness is checked on the web API version endpoint.
        waitFor("http://127.0.0.1:$port/api/v2/app/webapiVersion", process, log)
        Daemon("http://127.0.0.1:$port", "admin", "adminadmin", save, process)
    }

    val transmission: Daemon by lazy {
        val dir = Files.createTempDirectory("tr-test").toFile()
        val config = File(dir, "config").apply { mkdirs() }
        val save = File(dir, "downloads").apply { mkdirs() }
        val port = freePort()
        File(config, "settings.json").writeText(
            """
            {"dht-enabled": false, "pex-enabled": false, "lpd-enabled": false, "port-forwarding-enabled": false,
             "utp-enabled": false, "rpc-bind-address": "127.0.0.1", "rpc-port": $port,
             "rpc-authentication-required": true, "rpc-username": "tr", "rpc-password": "trpass",
             "rpc-whitelist-enabled": true, "rpc-whitelist": "127.0.0.1", "rpc-host-whitelist-enabled": false,
             "download-dir": "${save.absolutePath}", "incomplete-dir-enabled": false, "bind-address-ipv4": "127.0.0.1",
             "bind-address-ipv6": "::1", "peer-port": ${freePort()}, "message-level": 1}
            """.trimIndent()
        )
        val log = File(dir, "daemon.log")
        // -f keeps the daemon in the foreground, so the started Process is the daemon itself and
        // destroy stops it. -g names the config directory holding settings.json.
        val process = ProcessBuilder("transmission-daemon", "-f", "-g", config.absolutePath)
            .redirectErrorStream(true).redirectOutput(log).start()
        stopAtExit(process)
        waitFor("http://127.0.0.1:$port/transmission/web/", process, log)
        // These credentials match the rpc-username and rpc-password in settings.json.
        Daemon("http://127.0.0.1:$port", "tr", "trpass", save, process)
    }

    private fun stopAtExit(process: Process) {
        // The hook stops the daemon even if tests fail, so the process does not outlive the JVM.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    /**
     * A small file in [dir] and its private .torrent (loopback tracker); the data is there, so the
     * client finds it complete after its check.
     */
    fun makeTorrent(dir: File, name: String, size: Int = 48_000): ByteArray {
        // Byte i is (i × 7 + name length) mod 256, so for a five-letter name, bytes 0 and 1 are 5
        // and 12. The content is the same for a given name and size.
        val content = ByteArray(size) { ((it * 7 + name.length) % 256).toByte() }
        File(dir, name).writeBytes(content)
        // The announce URL points at loopback, so no outside tracker is contacted.
        return Bencode.torrent(name, content, "http://127.0.0.1:9/announce")
    }
}
