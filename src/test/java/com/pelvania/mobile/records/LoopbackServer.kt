package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * A loopback HTTP server for tests: each request is answered by the first route whose
 * "METHOD /path" prefix matches ("{}" otherwise) and recorded as "METHOD /path body".
 */
class LoopbackServer(private val routes: Map<String, String>) : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val line = "${exchange.requestMethod} ${exchange.requestURI}"
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += if (body.isEmpty()) line else "$line $body"
            val reply = routes.entries.firstOrNull { line.startsWith(it.key) }?.value
            val bytes = (reply ?: "{}").toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun session(accountId: String = "acc-1") = NativeAuthSessionSnapshot(
        baseUrl = baseUrl, accessToken = "tok", refreshToken = "r", accountId = accountId, endpointId = "ep-1",
        expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    override fun close() = server.stop(0)
}
