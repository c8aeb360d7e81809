/*
 * Runs an HTTP or HTTPS server on a free loopback port for tests, records each request it gets and
 * answers each through the replaceable respond function. A request goes from the one handler on
 * "/" into requests, then gets a 500 error body while failures is above zero, or else respond's
 * text with a 200. The class also builds a session snapshot, an API client, a bound app mirror and
 * an in-memory session store, all aimed at url, so app code under test talks to this server. With
 * https, a keytool-made keystore is both key and trust material and becomes the JVM's default
 * HttpsURLConnection socket factory.
 */
package com.pelvania.mobile.testing

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformSecureStore
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.RuntimeEnvironment

/**
 * The tests' one loopback HTTP server (HTTPS with [https], under a self-signed certificate this JVM then trusts):
 * it records each request and answers with [respond]; [failures] requests are answered with a 500 first.
 */
class LoopbackBackend(
    private val accountId: String = "me",
    https: Boolean = false,
    var respond: (Request) -> String = { "{}" },
) : AutoCloseable {
    /** [path] holds the query too; read as a line, a request is "METHOD path body". */
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        /**
         * An empty body is left out, so a GET reads "GET /path" with no trailing space when
         * matched in lines.
         */
        override fun toString() = if (body.isEmpty()) "$method $path" else "$method $path $body"
    }

    /** Answers with the first route whose "METHOD /path" prefix the request line starts with ("{}" otherwise). */
    constructor(accountId: String, routes: Map<String, String>) :
        this(accountId, respond = { r -> routes.entries.firstOrNull { "${r.method} ${r.path}".startsWith(it.key) }?.value ?: "{}" })

    // The handler appends on the server's thread while the test reads on its own; this list type
    // gives readers a snapshot without locking.
    val requests: MutableList<Request> = CopyOnWriteArrayList()
    // Built anew on each read, so it holds the requests seen up to that moment.
    val lines get() = requests.map(Request::toString)
    // Counts down by one per request: with failures = 2, the first two requests get a 500 and the
    // third reaches respond.
    var failures = 0

    private val server = (if (https) HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(selfSignedContext()) }
    else HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)).apply {
        // Header names are lowercased and only each header's first value is kept, so tests look up
        // headers by lowercase name.
        createContext("/") { exchange ->
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.toString(),
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
                exchange.requestBody.readBytes().decodeToString(),
            )
            // The request is recorded before the failure check, so requests answered with a 500
            // are in requests too.
            requests += request
            // Check and decrement happen under one lock, so two requests at once cannot both use
            // up the last failure.
            val failed = synchronized(this@LoopbackBackend) { (failures > 0).also { if (it) failures-- } }
            // respond is never called for a request answered with a 500.
            val bytes = (if (failed) """{"error":"unavailable"}""" else respond(request)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The length is the byte count, not the string length, so multi-byte characters in a
            // reply are counted right.
            exchange.sendResponseHeaders(if (failed) 500 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    // Read after start from the bound address, so it carries the port the system actually chose.
    val url = "${if (https) "https" else "http"}://127.0.0.1:${server.address.port}"
    val session = NativeAuthSessionSnapshot(
        baseUrl = url, accessToken = "tok", refreshToken = "r", accountId = accountId, endpointId = "e1",
        expiresAt = "2999-01-01T00:00:00Z", refreshExpiresAt = "2999-01-01T00:00:00Z", authStage = NativeAuthStage.COMPLETE,
        rawJson = "{}", sessionId = "s1", installationId = "i1",
    )
    val apiClient = NativeAuthApiClient(baseUrlProvider = { url }, endpointIdProvider = { "e1" })

    /** An app mirror bound to pair space "s1", as after sign-in. */
    val mirror by lazy {
        // Lazy because it needs the Robolectric application, which exists only once a test runs;
        // the store's account comes from this backend's accountId.
        AppMirrorStore(RuntimeEnvironment.getApplication().getSharedPreferences("loopback-mirror", Context.MODE_PRIVATE), { accountId }).apply {
            save(
                AppMirrorSnapshot(
                    relationshipBound = true, activeSpaceId = "s1", activeSpaceType = "couple",
                    relationshipMode = "relationship", relationshipLifecycleEpoch = "2",
                ),
            )
        }
    }

    /** A session store, its tokens kept in memory, holding [session]. */
    fun sessionStore(context: Context): NativeAuthSessionStore {
        // Tokens live in this map only, so each store built here starts empty and loses them when
        // dropped.
        val secure = SecurePlatformTokenStore(object : PlatformSecureStore {
            private val values = mutableMapOf<String, String>()
            override fun read(key: String): String? = values[key]
            override fun write(key: String, value: String) { values[key] = value }
            override fun delete(key: String) { values.remove(key) }
        })
        // All stores built from one context share the "session" preferences file, so a second call
        // saves over the first.
        return NativeAuthSessionStore(SessionMirrorStore(context.getSharedPreferences("session", Context.MODE_PRIVATE), secureTokenStore = secure))
            .apply { save(session) }
    }

    // A delay of 0 stops the server without waiting for exchanges in progress.
    override fun close() = server.stop(0)

    private fun selfSignedContext(): SSLContext {
        // The temp file is deleted at once and only its path kept, so keytool writes the keystore
        // there itself.
        val file = File.createTempFile("local-https", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "local", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", "changeit", "-keypass", "changeit",
        ).inheritIO().start().waitFor()
        val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        return SSLContext.getInstance("TLS").apply {
            // One keystore serves as key and trust material: the server presents this certificate
            // and clients using this context trust it.
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers,
                null,
            )
            // Every later HttpsURLConnection in this JVM, in any test, uses this factory, whose
            // trust then comes only from this keystore.
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
        }
    }
}
