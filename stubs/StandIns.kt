// Stand-in for the network between the app and its three hosts (https://game-server.example,
// https://updates.example, https://art-host.example): one HTTPS server in this JVM on port 443 of a free
// 127.x.y.z, serving with the key that the build makes (target/stand-in/stand-in.p12, which is also the
// client's trust store, -Djavax.net.ssl.trustStore), and this JVM's hosts file (-Djdk.net.hosts.file)
// pointing the three names at it. The app's URLs stay as they are. Requests go by their Host to
// GameServerStandIn, UpdateHostStandIn and ArtHostStandIn. Tests and DeviceStandIn call StandIns.start().
package com.calvelix.game

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.Security
import java.util.Random
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** What a stand-in host reads of a request. */
class Request(val method: String, val path: String, val query: Map<String, String>, val token: String?, val range: String?, val body: String)

/** What a stand-in host answers. */
class Reply(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, body: JSONObject) = Reply(status, body.toString().toByteArray(), mapOf("Content-Type" to "application/json; charset=utf-8"))
        fun error(status: Int, code: String, message: String) = json(status, JSONObject().put("error", code).put("message", message))

        /** A file, or the part of it that a "Range: bytes=N-" asks for (206 with Content-Range). */
        fun file(data: ByteArray, range: String?): Reply {
            // Only the open-ended form bytes=N- is honoured, unlike common HTTP servers, which
            // also serve closed, suffix and multiple ranges. For example, bytes=10-19 on a
            // 100-byte file does not match the pattern, so it gets all 100 bytes with 200.
            val from = range?.let { Regex("bytes=([0-9]+)-").matchEntire(it.trim()) }?.groupValues?.get(1)?.toLongOrNull()
                ?: return Reply(200, data, mapOf("Content-Type" to "application/octet-stream"))
            if (from >= data.size) return Reply(416, ByteArray(0), mapOf("Content-Range" to "bytes */${data.size}"))
            return Reply(206, data.copyOfRange(from.toInt(), data.size),
                mapOf("Content-Type" to "application/octet-stream", "Content-Range" to "bytes $from-${data.size - 1}/${data.size}"))
        }
    }
}

object StandIns {
    private val hosts: Map<String, (Request) -> Reply> = mapOf(
        "game-server.example" to GameServerStandIn::handle,
        "updates.example" to UpdateHostStandIn::handle,
        "art-host.example" to ArtHostStandIn::handle,
    )
    private val handler = HttpHandler { answer(it) }

    /**
     * Starts the server once per JVM and makes the stand-ins of the caller's class loader answer. The server
     * is kept in the system properties, not in this object, because Robolectric loads this object once per
     * sandbox class loader.
     */
    @Synchronized
    fun start() {
        val properties = System.getProperties()
        val server = properties["standin.server"] as HttpsServer? ?: bind().also { properties["standin.server"] = it }
        if (properties["standin.handler"] !== handler) {
            runCatching { server.removeContext("/") }
            server.createContext("/", handler)
            properties["standin.handler"] = handler
        }
    }

    private fun bind(): HttpsServer {
        // Without TCP_NODELAY each small answer waits some 40 ms for the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        // Robolectric puts Conscrypt first; SunJSSE used for the first time after that fails, so the server
        // takes its TLS from Conscrypt when it is there.
        val conscrypt = Security.getProvider("Conscrypt") != null
        val managers = KeyManagerFactory.getInstance(if (conscrypt) "PKIX" else "SunX509", if (conscrypt) "Conscrypt" else "SunJSSE")
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS", if (conscrypt) "Conscrypt" else "SunJSSE")
        tls.init(managers.keyManagers, null, null)
        val hostsFile = File(System.getProperty("jdk.net.hosts.file"))
        // The address of the last run first, if free: a name the JDK looked up before this start keeps that answer
        // cached. Then random loopback addresses, so that test JVMs running at the same time never clash on port 443.
        val random = Random()
        val previous = runCatching { hostsFile.readLines().first().substringBefore(' ') }.getOrNull()
        val addresses = listOfNotNull(previous) + List(20) { "127.${1 + random.nextInt(254)}.${random.nextInt(256)}.${1 + random.nextInt(254)}" }
        var last: Exception? = null
        for (address in addresses) {
            val server = try {
                HttpsServer.create(InetSocketAddress(InetAddress.getByName(address), 443), 50)
            } catch (e: BindException) {
                last = e
                continue
            }
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
            server.start()
            // The JDK reads the hosts file again on every look-up, so writing it once bound is in time.
            val tmp = File(hostsFile.path + ".tmp")
            tmp.writeText("$address ${hosts.keys.joinToString(" ")}\n127.0.0.1 localhost\n")
            Files.move(tmp.toPath(), hostsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // But it keeps an answer given before (a missing name for 10 s, another address for 30 s): wait it out.
            val end = System.currentTimeMillis() + 40_000
            while (System.currentTimeMillis() < end &&
                hosts.keys.any { name -> runCatching { InetAddress.getByName(name).hostAddress }.getOrNull() != address }) Thread.sleep(200)
            return server
        }
        throw IllegalStateException("stand-in: cannot bind port 443", last)
    }

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val request = Request(
            exchange.requestMethod, uri.path, query,
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
            exchange.requestHeaders.getFirst("Range"),
            exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8),
        )
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val reply = try {
            hosts[host]?.invoke(request) ?: Reply.error(404, "NOT_FOUND", "Нет такого сервера.")
        } catch (e: Exception) {
            Reply.error(500, "INTERNAL_ERROR", "Ошибка сервера: ${e.message}")
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}

/** SHA-256 as lowercase hex, the form that the update and art checks compare. */
fun sha256(data: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }
