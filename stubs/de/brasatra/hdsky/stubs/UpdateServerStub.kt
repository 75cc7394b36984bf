package de.brasatra.hdsky.stubs

// Stand-in for the app's update server (outside the app, can't be had): the JDK's HTTP server on 127.0.0.1 serving
// the signed release manifest at /releases/android/stable/latest.json and the package file it names. It signs with a
// key of its own (the release key is not available and none is made for the app), so the app's trust check refuses
// the manifest - that refusal is the expected result. Point the app at it with System property hdsky.updates.url.

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class UpdateServerStub(
    private val versionCode: Long = 200,
    private val versionName: String = "0.8.0",
    private val minimumSupportedVersionCode: Long = 0,
    private val abis: List<String> = listOf("arm64-v8a", "x86_64"),
    /** The package file's bytes, the same for every ABI. */
    private val packageBytes: ByteArray = "HDSky stand-in package $versionName".toByteArray(),
) : AutoCloseable {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private var server: HttpServer? = null
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}"

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    /** The manifest payload as the release tooling would write it. */
    fun payload(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("packageName", "de.brasatra.hdsky")
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("minSdk", 26)
        .put("minimumSupportedVersionCode", minimumSupportedVersionCode)
        .put("publishedAt", "2026-12-01T00:00:00Z")
        .put("releaseNotes", JSONArray(listOf("稳定性改进")))
        .put(
            "artifacts",
            JSONArray(
                abis.map { abi ->
                    JSONObject().put("abi", abi).put("url", "$url/releases/android/stable/hdsky-$versionName-$abi.apk")
                        .put("size", packageBytes.size.toLong()).put("sha256", sha256(packageBytes))
                },
            ),
        )

    /** {"payload": base64, "signature": base64 DER ECDSA-P256/SHA-256 over the payload bytes}. */
    fun envelope(): JSONObject {
        val bytes = payload().toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(bytes)
            sign()
        }
        return JSONObject()
            .put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(signature))
    }

    fun start(): UpdateServerStub = apply {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/releases/android/stable/") { exchange ->
            val path = exchange.requestURI.path
            requests += "${exchange.requestMethod} $path"
            val (status, type, body) = when {
                path.endsWith("/latest.json") -> Triple(200, "application/json", envelope().toString().toByteArray())
                path.endsWith(".apk") && abis.any { path.endsWith("-$it.apk") } ->
                    Triple(200, "application/vnd.android.package-archive", packageBytes)
                else -> Triple(404, "text/plain", "not found".toByteArray())
            }
            exchange.responseHeaders.set("Content-Type", type)
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "update-stub").apply { isDaemon = true } }
        http.start()
        server = http
    }

    override fun close() {
        server?.stop(0)
        server = null
    }
}
