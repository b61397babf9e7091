/*
 * Stand-in for the maker's licence server, which can't be had here: a small HTTP server on a free
 * loopback port of this machine that refuses every call (HTTP 403, error LICENCE_UNAVAILABLE).
 * The app reaches it through its licence-server setting, never through a written address.
 */
package fr.bellefen.backup.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

class RefusingLicenceServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val calls = AtomicInteger()

    /** Number of requests answered so far. */
    val callCount: Int get() = calls.get()

    val baseUrl: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            calls.incrementAndGet()
            exchange.requestBody.use { it.readBytes() }
            val body = """{"error":{"code":"LICENCE_UNAVAILABLE","message":"Licence refusée par le serveur."}}"""
                .toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
