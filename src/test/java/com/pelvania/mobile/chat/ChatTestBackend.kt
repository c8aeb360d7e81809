package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment

/** A loopback HTTP server that records each request and answers with [respond]. */
internal class ChatTestBackend : AutoCloseable {
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests = mutableListOf<Request>()
    var respond: (Request) -> String = { "{}" }

    /** Requests answered with a 500 before the server answers normally again. */
    var failures = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
                exchange.requestBody.readBytes().decodeToString(),
            )
            synchronized(requests) { requests += request }
            val failed = failures > 0
            if (failed) failures--
            val bytes = (if (failed) """{"error":"unavailable"}""" else respond(request)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (failed) 500 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    val session = NativeAuthSessionSnapshot(
        baseUrl = url, accessToken = "tok", refreshToken = "r", accountId = "me", endpointId = "e1",
        expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )
    val apiClient = NativeAuthApiClient(baseUrlProvider = { url }, endpointIdProvider = { "e1" })

    /** An app mirror bound to pair space "s1", as after sign-in. */
    val mirror = AppMirrorStore(
        RuntimeEnvironment.getApplication().getSharedPreferences("chat-test", Context.MODE_PRIVATE),
        accountIdReader = { "me" },
    ).apply {
        save(
            AppMirrorSnapshot(
                relationshipBound = true, activeSpaceId = "s1", activeSpaceType = "couple",
                relationshipMode = "relationship", relationshipLifecycleEpoch = "2",
            ),
        )
    }

    override fun close() = server.stop(0)
}
