package de.brasatra.hdsky.stubs

// Stand-in for the HDSky portal backend (the project's own server, which can't be had here): the JDK's HTTP server on
// 127.0.0.1 (HTTPS when an SSLContext is given), all state in memory. It answers as PortalApi and its parsers read it: JSON with "ok", errors as
// {"ok":false,"error","code"}, a persistent session cookie "hdsky_portal_session" and a CSRF token per session.
// This file holds the route table, sessions, accounts and the profile; the auth endpoints are in PortalAuthRoutes.kt.
// Other stand-in files add endpoints with `object XRoutes : PortalRoutes { override fun install(stub: PortalStub) }`
// in this package; every such object is found and installed when a PortalStub is made (see NOTES.md).

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** A set of endpoints of the stand-in; an `object` implementing it in this package is installed automatically. */
interface PortalRoutes {
    fun install(stub: PortalStub)
}

/** Thrown from a handler to answer with the portal's error payload. */
class PortalFail(val status: Int, val error: String, val code: String = "") : RuntimeException(error)

class PortalReply(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json; charset=utf-8",
    val headers: MutableMap<String, MutableList<String>> = mutableMapOf(),
) {
    fun header(name: String, value: String) = apply { headers.getOrPut(name) { mutableListOf() } += value }
}

fun jsonReply(status: Int, json: JSONObject) = PortalReply(status, json.toString().toByteArray())

/** A portal account; other stand-ins keep their per-account state in [state]. */
class PortalAccount(val id: Long, val hdskyUid: Long, var nickname: String) {
    var balance: Long = 10_000
    var magic: Long? = 5_000
    /** Newest first, as the wallet's "recent" list. */
    val recent = CopyOnWriteArrayList<JSONObject>()
    val exchanges = CopyOnWriteArrayList<JSONObject>()
    var inviteCards = 0
    var renameCards = 0
    private val states = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, init: () -> T): T = states.getOrPut(key, init) as T

    /** Changes the balance and writes a ledger row. */
    @Synchronized
    fun credit(amount: Long, label: String) {
        balance += amount
        recent.add(0, JSONObject().put("label", label).put("amount", amount).put("createdAtMs", System.currentTimeMillis().toString()))
    }
}

class PortalSession(val token: String, val account: PortalAccount, val csrfToken: String, val expiresAtMs: Long)

/** One request as a handler sees it. */
class PortalCall(val stub: PortalStub, val exchange: HttpExchange, val route: String) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.path
    /** For a route ending in "/ *" (no space): the part of the path after the prefix. */
    val rest: String get() = path.removePrefix(route.removeSuffix("*"))
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }
        .associate { part ->
            val (k, v) = (part.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    val rawBody: ByteArray = exchange.requestBody.readBytes()
    /** The request body as JSON (an empty object when there is none or it isn't JSON). */
    val body: JSONObject by lazy { runCatching { JSONObject(String(rawBody, Charsets.UTF_8)) }.getOrDefault(JSONObject()) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** The live session the request's cookie names, or null. */
    val session: PortalSession? get() = cookie(PortalStub.SESSION_COOKIE)?.let { stub.session(it) }
    val account: PortalAccount? get() = session?.account

    /** The signed-in account, else the 401 the portal answers without a session. */
    fun requireAccount(): PortalAccount = account ?: throw PortalFail(401, "登录状态已失效，请重新登录", "unauthorized")

    fun ok(json: JSONObject = JSONObject()): PortalReply = jsonReply(200, json.put("ok", true))
    fun ok(build: JSONObject.() -> Unit): PortalReply = ok(JSONObject().apply(build))
    fun fail(status: Int, error: String, code: String = ""): PortalReply =
        jsonReply(status, JSONObject().put("ok", false).put("error", error).apply { if (code.isNotEmpty()) put("code", code) })
}

typealias PortalHandler = (PortalCall) -> PortalReply

class PortalStub(
    routes: List<PortalRoutes> = discoveredRoutes(),
    /** Prints the log lines to stdout as well. */
    private val echo: Boolean = true,
    /** Serves HTTPS with this context (the vault portal client only sends the session cookie over https). */
    private val ssl: SSLContext? = null,
) : AutoCloseable {
    private val table = ConcurrentHashMap<String, PortalHandler>()
    private val sessions = ConcurrentHashMap<String, PortalSession>()
    private val accountsByUid = ConcurrentHashMap<Long, PortalAccount>()
    private val nextAccountId = AtomicLong(1000)
    private val states = ConcurrentHashMap<String, Any>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    val log = CopyOnWriteArrayList<String>()
    /** Adds parts to every profile this stand-in sends (e.g. dailyCheckin, todayInfo): (account, profile) -> Unit. */
    val profileParts = CopyOnWriteArrayList<(PortalAccount, JSONObject) -> Unit>()
    /** Paths whose non-GET requests pass without the CSRF header (the login calls made before a token exists). */
    val csrfExempt: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        PortalAuthRoutes.install(this)
        routes.filter { it !== PortalAuthRoutes }.forEach { it.install(this) }
    }

    /** Adds an endpoint; a path ending in "/" + "*" matches every path under that prefix (longest prefix wins). */
    fun route(method: String, path: String, handler: PortalHandler) {
        table["${method.uppercase()} $path"] = handler
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, init: () -> T): T = states.getOrPut(key, init) as T

    fun log(line: String) {
        log += line
        if (echo) println("[portal-stub${server?.let { " :" + it.address.port }.orEmpty()}] $line")
    }

    fun token(bytes: Int = 24): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

    /** The HDSky user behind a UID, made on first use. */
    fun accountForUid(uid: Long): PortalAccount =
        accountsByUid.getOrPut(uid) { PortalAccount(nextAccountId.incrementAndGet(), uid, "hdsky_$uid") }

    fun accounts(): List<PortalAccount> = accountsByUid.values.sortedBy { it.id }

    fun session(token: String): PortalSession? =
        sessions[token]?.takeIf { it.expiresAtMs > System.currentTimeMillis() }

    fun openSession(account: PortalAccount): PortalSession =
        PortalSession(token(), account, token(16), System.currentTimeMillis() + SESSION_SECONDS * 1000)
            .also { sessions[it.token] = it }

    fun closeSession(token: String) {
        sessions.remove(token)
    }

    /** Set-Cookie value of a session, or the deleting one for null. */
    fun sessionCookie(session: PortalSession?): String =
        if (session == null) "$SESSION_COOKIE=; Path=/; Max-Age=0; HttpOnly"
        else "$SESSION_COOKIE=${session.token}; Path=/; Max-Age=$SESSION_SECONDS; HttpOnly; SameSite=Lax"

    /** The profile object as parseProfile reads it (account, wallet, inventory + what [profileParts] add). */
    fun profileJson(account: PortalAccount): JSONObject {
        val profile = JSONObject()
            .put(
                "account", JSONObject()
                    .put("id", account.id)
                    .put("displayName", account.nickname)
                    .put("hdskyUid", account.hdskyUid)
                    .put("hdskyNickname", account.nickname)
                    .put("identityType", "hdsky")
                    .put("displayNameSource", "hdsky")
                    .put("telegramLinked", false),
            )
            .put(
                "wallet", JSONObject()
                    .put("balance", account.balance)
                    .put("magic", account.magic ?: JSONObject.NULL)
                    .put("recent", JSONArray(account.recent.take(20)))
                    .put("exchanges", JSONArray(account.exchanges.take(20))),
            )
            .put("inventory", JSONObject().put("inviteCards", account.inviteCards).put("renameCards", account.renameCards))
        profileParts.forEach { it(account, profile) }
        return profile
    }

    val port: Int get() = server?.address?.port ?: error("not started")
    val url: String get() = "${if (ssl == null) "http" else "https"}://127.0.0.1:$port"

    /** Binds a free loopback port. */
    fun start(): PortalStub = apply {
        val http = if (ssl == null) HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        else HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "portal-stub").apply { isDaemon = true } }
        http.start()
        server = http
        log("listening on $url")
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun lookup(method: String, path: String): Pair<String, PortalHandler>? {
        table["$method $path"]?.let { return path to it }
        return table.entries.filter { (key, _) ->
            key.startsWith("$method ") && key.endsWith("/*") && path.startsWith(key.substringAfter(' ').removeSuffix("*"))
        }.maxByOrNull { it.key.length }?.let { it.key.substringAfter(' ') to it.value }
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path
        val reply = try {
            val found = lookup(method, path)
            if (found == null) {
                exchange.requestBody.readBytes()
                jsonReply(404, JSONObject().put("ok", false).put("error", "接口不存在").put("code", "not_found"))
            } else {
                val call = PortalCall(this, exchange, found.first)
                val session = call.session
                // Writes of a signed-in session must carry its CSRF token (the client refreshes it from /session).
                if (method != "GET" && session != null && path !in csrfExempt &&
                    call.header("X-CSRF-Token") != session.csrfToken
                ) throw PortalFail(403, CSRF_FAILURE, "csrf_failed")
                found.second(call)
            }
        } catch (fail: PortalFail) {
            jsonReply(fail.status, JSONObject().put("ok", false).put("error", fail.error)
                .apply { if (fail.code.isNotEmpty()) put("code", fail.code) })
        } catch (e: Exception) {
            jsonReply(500, JSONObject().put("ok", false).put("error", "服务器内部错误: ${e.message}"))
        }
        val sessionNote = if (reply.status == 401) {
            if (exchange.requestHeaders["Cookie"].orEmpty().any { SESSION_COOKIE in it }) " (unknown session)" else " (no session cookie)"
        } else ""
        log("$method ${exchange.requestURI} -> ${reply.status}$sessionNote")
        reply.headers.forEach { (name, values) -> values.forEach { exchange.responseHeaders.add(name, it) } }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { if (reply.body.isNotEmpty()) it.write(reply.body) }
    }

    companion object {
        const val SESSION_COOKIE = "hdsky_portal_session"
        const val SESSION_SECONDS = 30L * 24 * 3600
        const val CSRF_FAILURE = "页面安全校验已失效，请刷新后重试"

        /** Every `object` (or no-argument class) in this package that implements [PortalRoutes], by name. */
        fun discoveredRoutes(): List<PortalRoutes> {
            val packagePath = PortalRoutes::class.java.`package`.name.replace('.', '/')
            val loader = PortalRoutes::class.java.classLoader
            return loader.getResources(packagePath).toList()
                .filter { it.protocol == "file" }
                .flatMap { File(it.toURI()).listFiles().orEmpty().toList() }
                .map { it.name }
                .filter { it.endsWith(".class") && '$' !in it }
                .distinct().sorted()
                .mapNotNull { name ->
                    val type = runCatching { loader.loadClass("${packagePath.replace('/', '.')}.${name.removeSuffix(".class")}") }
                        .getOrNull() ?: return@mapNotNull null
                    if (!PortalRoutes::class.java.isAssignableFrom(type) || type.isInterface) return@mapNotNull null
                    runCatching { type.getField("INSTANCE").get(null) as PortalRoutes }
                        .recoverCatching { type.getDeclaredConstructor().newInstance() as PortalRoutes }
                        .getOrNull()
                }
        }
    }
}
