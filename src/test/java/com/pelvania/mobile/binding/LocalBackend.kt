package com.pelvania.mobile.binding

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformSecureStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** A loopback HTTP server that records each request and answers with reply(path). */
class LocalBackend(private val reply: (String) -> String) {
    class Seen(val method: String, val path: String, val body: String, val headers: Map<String, String>)

    val seen = mutableListOf<Seen>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            seen += Seen(exchange.requestMethod, exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString(),
                exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() })
            val body = reply(exchange.requestURI.path).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    /** A session store holding a signed-in session whose base URL is this server. */
    fun signedInSessionStore(context: Context): NativeAuthSessionStore {
        val secure = SecurePlatformTokenStore(object : PlatformSecureStore {
            private val values = mutableMapOf<String, String>()
            override fun read(key: String): String? = values[key]
            override fun write(key: String, value: String) { values[key] = value }
            override fun delete(key: String) { values.remove(key) }
        })
        return NativeAuthSessionStore(
            SessionMirrorStore(context.getSharedPreferences("session", Context.MODE_PRIVATE), secureTokenStore = secure),
        ).apply {
            save(
                NativeAuthSessionSnapshot(
                    baseUrl = url, accessToken = "a".repeat(40), refreshToken = "r".repeat(40), accountId = "acc-1",
                    endpointId = "ep-1", expiresAt = "2099-01-01T00:00:00Z", refreshExpiresAt = "2099-01-01T00:00:00Z",
                    authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
                ),
            )
        }
    }
}
