package backend

import attestation.DeviceAttestation
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The backend stand-in: a small working replacement for the product's backend (account service,
 * product BFF, core API, realtime and media), which can't be had here. It serves them all on one
 * HTTPS origin on 127.0.0.1, under a self-signed certificate kept at [KEYSTORE], and the WebSocket
 * `wss://<origin>/realtime` on the same port (okhttp's MockWebServer, with a dispatcher that computes
 * every answer). Its state is in memory; every answer is computed from the requests. It is built as a
 * test source root only and never packaged with the app. Run it alone with [main].
 *
 * Conventions for an area file (one per area, e.g. AccountArea.kt):
 * - `class XArea(private val backend: Backend) : Area`, listed by one line in [areas]. Its state is kept
 *   in the instance; another area is reached with `backend.area<OtherArea>()`.
 * - [Area.register] adds routes: `routes.get("/things/{id}") { call -> ... }` (also post, put, patch,
 *   delete; a segment may be `{id}:cancel`). A handler returns a JsonElement (200), or a [Reply] for another
 *   status or bytes. [fail] answers `{"error":{"code","message"}}` with its status.
 * - `call.accountId` is the account of the Bearer session (401 for a missing or unknown token);
 *   `call.body` is the JSON body, `call.string("x")` a required string (400 when missing),
 *   `call.params` the path parameters, `call.query` the query; `call.requireAttestation(operation)`
 *   refuses (403) a call without a valid app attestation.
 * - Realtime: [publish] queues an event for an account (claimed and acked through `/realtime/events/claim` and `/ack`)
 *   and pushes it to the account's open `/realtime` WebSockets. Media: [media] gives an uploaded object.
 * - Handlers run one at a time (under the backend's lock). A 2xx answer to a request that carries an
 *   `Idempotency-Key` is replayed for the same key, session, path and body.
 */
class Backend {
    /** The areas, one line each. */
    val areas: List<Area> = listOf(
        AccountArea(this),
        BindingArea(this),
        WorldArea(this),
        LifeArea(this),
        ChatArea(this),
        CommerceArea(this),
        DeviceArea(this),
        HandbookArea(this),
        CallArea(this),
        VoucherArea(this),
        ContractArea(this),
        HomeArea(this),
        AiArea(this),
        CoReadingArea(this),
        CompanionArea(this),
    )

    inline fun <reified T : Area> area(): T = areas.filterIsInstance<T>().single()

    /** Told of each served call and its status (areas that compute from the activity they see). */
    val observers = mutableListOf<(Call, Int) -> Unit>()

    private val routes = Routes()
    private val server = MockWebServer()
    lateinit var url: String
        private set

    init {
        Core(this).register(routes)
        areas.forEach { it.register(routes) }
    }

    // ---- sessions (issued by the account area, looked up for every authenticated call) ----
    class Session(
        val token: String, val id: String, val accountId: String, val endpointId: String, val installationId: String,
        val firstFactor: String, var complete: Boolean, val expiresAt: Instant,
    )

    val sessions = mutableMapOf<String, Session>()

    fun issueSession(accountId: String, endpointId: String, installationId: String, firstFactor: String, complete: Boolean): Session =
        Session(randomToken(48), "ses_" + randomToken(20), accountId, endpointId, installationId, firstFactor, complete,
            now().plusSeconds(SESSION_SECONDS)).also { sessions[it.token] = it }

    /** Revokes the sessions that match and returns how many. */
    fun revokeSessions(match: (Session) -> Boolean): Int {
        val gone = sessions.values.filter(match)
        gone.forEach { sessions.remove(it.token) }
        return gone.size
    }

    // ---- realtime ----
    class Event(val id: String, val topic: String, val json: JsonObject) {
        var claimToken: String? = null
        var leaseUntil: Instant = Instant.EPOCH
    }

    internal val queues = mutableMapOf<String, MutableList<Event>>()
    internal val acked = mutableMapOf<String, MutableSet<String>>()
    internal val sockets = mutableMapOf<String, MutableSet<WebSocket>>()

    /** Queues an event for [accountId] and pushes it to the account's open sockets; returns the event. */
    fun publish(accountId: String, topic: String, payload: JsonObject, aggregateId: String? = null): JsonObject {
        val id = "evt_" + UUID.randomUUID()
        val event = json(
            "eventId" to id, "topic" to topic, "aggregateId" to (aggregateId ?: id), "accountId" to accountId,
            "payload" to payload, "occurredAt" to now().toString(), "emittedAt" to now().toString(),
        )
        queues.getOrPut(accountId) { mutableListOf() } += Event(id, topic, event)
        sockets[accountId].orEmpty().forEach { it.send(event.toString()) }
        return event
    }

    // ---- media ----
    class Media(
        val key: String, val ownerId: String, val purpose: String, val mimeType: String, val sizeBytes: Long,
        val fileName: String?, val spaceId: String?, val uploadToken: String,
    ) {
        var bytes: ByteArray? = null
        var completed = false
    }

    internal val mediaObjects = mutableMapOf<String, Media>()

    /** An uploaded and completed media object. */
    fun media(key: String): Media? = mediaObjects[key]?.takeIf { it.completed }

    // ---- the SMS stand-in: codes are printed where an SMS would go ----
    private val smsCodes = mutableMapOf<String, String>()

    fun sendSms(phone: String, code: String, purpose: String) {
        smsCodes[phone] = code
        println("[backend stand-in SMS] to $phone: 验证码 $code ($purpose)")
    }

    /** The last code sent to [phone], for tests. */
    fun lastOtp(phone: String): String? = synchronized(this) { smsCodes[phone] }

    // ---- serving ----
    private val replays = mutableMapOf<String, Reply>()

    /** The last requests served, "METHOD path status body…", for tests and diagnostics. */
    private val served = ArrayDeque<String>()

    fun requests(): List<String> = synchronized(this) { served.toList() }

    private fun record(call: Call, target: String, status: Int) {
        served.addLast("${call.method} $target $status ${call.bytes.decodeToString().take(300)}".trim())
        if (served.size > 2000) served.removeFirst()
    }

    fun start(port: Int = 0): Backend {
        server.useHttps(sslContext().socketFactory, false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request it saw: drop them, state lives here.
                while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
                return serve(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "https://127.0.0.1:${server.port}"
        return this
    }

    fun close() = server.shutdown()

    private fun serve(request: RecordedRequest): MockResponse = synchronized(this) {
        val method = request.method.orEmpty()
        val target = request.path.orEmpty()
        val path = target.substringBefore('?')
        val call = Call(this, method, path, query(target), request.headers, request.body.readByteArray())
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            val listener = runCatching { routes.socket(path, call) }.getOrElse { return errorResponse(call, target, it) }
            record(call, target, 101)
            return MockResponse().withWebSocketUpgrade(listener)
        }
        val replayKey = request.getHeader("Idempotency-Key")?.let { "${call.bearer} $method $path $it ${call.bytes.contentHashCode()}" }
        val reply = replayKey?.let(replays::get) ?: runCatching { routes.handle(call) }
            .getOrElse { return errorResponse(call, target, it) }
            .also { if (replayKey != null && it.status in 200..299) replays[replayKey] = it }
        record(call, target, reply.status)
        observers.forEach { it(call, reply.status) }
        MockResponse().setResponseCode(reply.status).setHeader("Content-Type", reply.contentType).setBody(Buffer().write(reply.body))
    }

    private fun errorResponse(call: Call, target: String, error: Throwable): MockResponse {
        val failure = error as? ApiError ?: ApiError(500, "INTERNAL", error.toString()).also { error.printStackTrace() }
        record(call, target, failure.status)
        return MockResponse().setResponseCode(failure.status).setHeader("Content-Type", "application/json")
            .setBody(json("error" to json("code" to failure.code, "message" to failure.message)).toString())
    }

    private fun query(target: String): Map<String, String> =
        target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    companion object {
        /** The stand-in's certificate and key, made once and reused (also by a stand-in run alone). */
        val KEYSTORE = File("target/standin/backend.p12")
        const val KEYSTORE_PASSWORD = "changeit"
        const val SESSION_SECONDS = 30L * 24 * 3600
        private val random = SecureRandom()

        fun randomToken(length: Int): String =
            (1..length).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")

        fun randomDigits(length: Int): String = (1..length).map { '0' + random.nextInt(10) }.joinToString("")

        fun decode(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), Charsets.UTF_8)

        /**
         * The keystore holding the stand-in's self-signed certificate for 127.0.0.1, made with keytool when
         * missing (linked into place, so JVMs started side by side end up with the same one).
         */
        fun keyStore(): KeyStore = synchronized(KEYSTORE) {
            if (!KEYSTORE.isFile) {
                KEYSTORE.parentFile.mkdirs()
                val made = File(KEYSTORE.parentFile, "backend-${UUID.randomUUID()}.p12")
                ProcessBuilder(
                    File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", made.path, "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD,
                ).inheritIO().start().waitFor()
                runCatching { Files.createLink(KEYSTORE.toPath(), made.toPath()) }
                made.delete()
            }
            KeyStore.getInstance("PKCS12").apply { KEYSTORE.inputStream().use { load(it, KEYSTORE_PASSWORD.toCharArray()) } }
        }

        private fun sslContext(): SSLContext = SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), KEYSTORE_PASSWORD.toCharArray()) }
            init(keys.keyManagers, null, null)
        }
    }
}

/** Runs the stand-in alone: `main(port)` prints its URL and serves until the process ends. */
fun main(args: Array<String>) {
    val backend = Backend().start(args.firstOrNull()?.toInt() ?: 8443)
    println("Backend stand-in at ${backend.url} (certificate ${Backend.KEYSTORE.absolutePath}, password ${Backend.KEYSTORE_PASSWORD})")
    Thread.currentThread().join()
}

/** One area of the backend: registers its routes. */
interface Area {
    fun register(routes: Routes)
}

/** An answer: [body] bytes with a status and content type. */
class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().toByteArray())
}

class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

/** The time now at a server's millisecond precision; every time the stand-in keeps or writes comes from here. */
fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

/** Answers `{"error":{"code","message"}}` with [status]. */
fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

/** A JSON object from pairs; values may be strings, numbers, booleans, null, JSON, lists or maps. */
fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}

/** One request as a handler sees it. */
class Call(
    val backend: Backend, val method: String, val path: String, val query: Map<String, String>,
    val headers: Headers, val bytes: ByteArray,
) {
    var params: Map<String, String> = emptyMap()
        internal set

    val bearer: String? get() = headers["Authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    /** The Bearer session; 401 when it is missing, unknown or expired. */
    val session: Backend.Session
        get() = bearer?.let { backend.sessions[it] }?.takeIf { it.expiresAt.isAfter(now()) }
            ?: fail(401, "UNAUTHENTICATED", "登录状态已失效，请重新登录。")

    val accountId: String get() = session.accountId

    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }.getOrNull() ?: fail(400, "INVALID_JSON", "body must be a JSON object")
    }

    fun has(name: String) = name in body

    fun optString(name: String): String? = (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun string(name: String): String = optString(name)?.takeIf { it.isNotBlank() } ?: fail(400, "INVALID_REQUEST", "$name is required")

    fun optLong(name: String): Long? = (body[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    fun optBoolean(name: String): Boolean? = (body[name] as? JsonPrimitive)?.booleanOrNull

    fun obj(name: String): JsonObject = body[name] as? JsonObject ?: fail(400, "INVALID_REQUEST", "$name is required")

    fun strings(name: String): List<String>? = (body[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    /** Refuses (403) a call without an app attestation that the device attestation service issued for [operation]. */
    fun requireAttestation(operation: String? = null) {
        val claims = DeviceAttestation.verify(headers["X-Platform-App-Attestation"])
        if (claims == null || claims["product_id"] != "pelvania" || claims["app_id"] != "pelvania-android" ||
            (operation != null && claims["operation"] != operation)
        ) fail(403, "APP_ATTESTATION_REQUIRED", "app attestation is missing or invalid")
    }
}

/** The route table: method plus a path pattern with `{name}` parameters. */
class Routes {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Any)

    private val list = mutableListOf<Route>()
    private val sockets = mutableListOf<Route>()

    fun get(path: String, handler: (Call) -> Any) = add("GET", path, handler)
    fun post(path: String, handler: (Call) -> Any) = add("POST", path, handler)
    fun put(path: String, handler: (Call) -> Any) = add("PUT", path, handler)
    fun patch(path: String, handler: (Call) -> Any) = add("PATCH", path, handler)
    fun delete(path: String, handler: (Call) -> Any) = add("DELETE", path, handler)

    /** A WebSocket path: the handler authenticates the call and returns the socket's listener. */
    fun socket(path: String, handler: (Call) -> WebSocketListener) = sockets.add(route("GET", path, handler))

    private fun add(method: String, path: String, handler: (Call) -> Any) = list.add(route(method, path, handler))

    private fun route(method: String, path: String, handler: (Call) -> Any): Route {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = path.split(Regex("\\{\\w+}")).joinToString("([^/]+?)") { Regex.escape(it) }
        return Route(method, Regex(pattern), names, handler)
    }

    private fun find(from: List<Route>, call: Call): Route? {
        val matching = from.mapNotNull { route -> route.pattern.matchEntire(call.path)?.let { route to it } }
        if (matching.isEmpty()) return null
        val (route, match) = matching.firstOrNull { it.first.method == call.method } ?: fail(405, "METHOD_NOT_ALLOWED", "${call.method} ${call.path}")
        call.params = route.names.zip(match.groupValues.drop(1).map(Backend::decode)).toMap()
        return route
    }

    internal fun handle(call: Call): Reply {
        val route = find(list, call) ?: fail(404, "NOT_FOUND", "${call.method} ${call.path}")
        return when (val result = route.handler(call)) {
            is Reply -> result
            is JsonElement -> Reply(200, result)
            else -> error("a handler returns a Reply or JSON")
        }
    }

    internal fun socket(path: String, call: Call): WebSocketListener =
        (find(sockets, call) ?: fail(404, "NOT_FOUND", "no socket at $path")).handler(call) as WebSocketListener
}

/** What every area shares: the realtime queues and socket, and media uploads and reads. */
private class Core(private val backend: Backend) : Area {
    override fun register(routes: Routes) {
        routes.post("/realtime/events/claim", ::claim)
        routes.post("/realtime/events/ack", ::ack)
        routes.socket("/realtime") { call -> socketFor(call.accountId) }
        routes.post("/media/upload-intents", ::uploadIntent)
        routes.put("/media/uploads/{key}", ::upload)
        routes.post("/media/upload-intents/{key}/complete", ::complete)
        routes.get("/media/reads/{key}") { call -> call.session; read(call.params.getValue("key")) }
        routes.get("/media/profile-avatars/{key}") { call ->
            read(call.params.getValue("key").takeIf { backend.media(it)?.purpose == "avatar" } ?: fail(404, "NOT_FOUND", "no such avatar"))
        }
    }

    private fun claim(call: Call): JsonElement {
        val accountId = call.accountId
        val topics = call.strings("topics")?.toSet()
        val limit = (call.optLong("limit") ?: 20).coerceIn(1, 100).toInt()
        val now = now()
        val token = "clm_" + UUID.randomUUID()
        val leaseUntil = now.plusSeconds((call.optLong("leaseTtlSec") ?: 30).coerceIn(1, 300))
        val events = backend.queues[accountId].orEmpty()
            .filter { (topics == null || it.topic in topics) && (it.claimToken == null || it.leaseUntil.isBefore(now)) }
            .take(limit)
            .onEach { it.claimToken = token; it.leaseUntil = leaseUntil }
        return json(
            "consumerId" to call.optString("consumerId"), "claimToken" to token, "leaseUntil" to leaseUntil.toString(),
            "claimedAt" to now.toString(), "events" to events.map { it.json },
        )
    }

    private fun ack(call: Call): JsonElement {
        val accountId = call.accountId
        val token = call.string("claimToken")
        val queue = backend.queues[accountId] ?: mutableListOf()
        val done = backend.acked.getOrPut(accountId) { mutableSetOf() }
        val ids = call.strings("eventIds").orEmpty()
        val acked = ids.filter { id -> queue.removeIf { it.id == id && it.claimToken == token } }
        done += acked
        return json(
            "consumerId" to call.optString("consumerId"), "ackedEventIds" to acked,
            "alreadyAckedEventIds" to ids.filter { it !in acked && it in done }, "acknowledgedAt" to now().toString(),
        )
    }

    private fun socketFor(accountId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(backend) { backend.sockets.getOrPut(accountId) { mutableSetOf() } += webSocket }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
            forget(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            synchronized(backend) { backend.sockets[accountId]?.remove(webSocket) }
        }
    }

    private fun uploadIntent(call: Call): JsonElement {
        val accountId = call.accountId
        val size = call.optLong("sizeBytes")?.takeIf { it in 1..MAX_MEDIA_BYTES } ?: fail(400, "INVALID_REQUEST", "sizeBytes must be 1..$MAX_MEDIA_BYTES")
        val purpose = call.string("purpose")
        val media = Backend.Media(
            "$purpose-" + UUID.randomUUID(), accountId, purpose, call.string("mimeType"), size,
            call.optString("fileName"), call.optString("spaceId"), Backend.randomToken(32),
        )
        backend.mediaObjects[media.key] = media
        return json(
            "mediaKey" to media.key, "uploadUrl" to "${backend.url}/media/uploads/${media.key}?token=${media.uploadToken}",
            "completeUrl" to "${backend.url}/media/upload-intents/${media.key}/complete",
            "expiresAt" to now().plusSeconds(900).toString(), "requiredHeaders" to json("Content-Type" to media.mimeType),
        )
    }

    private fun upload(call: Call): Reply {
        val media = backend.mediaObjects[call.params.getValue("key")]?.takeIf { it.uploadToken == call.query["token"] && !it.completed }
            ?: fail(403, "UPLOAD_URL_INVALID", "upload URL is invalid or used")
        if (call.bytes.size.toLong() != media.sizeBytes) fail(400, "SIZE_MISMATCH", "expected ${media.sizeBytes} bytes, got ${call.bytes.size}")
        media.bytes = call.bytes
        return Reply(200, ByteArray(0))
    }

    private fun complete(call: Call): JsonElement {
        val media = backend.mediaObjects[call.params.getValue("key")]?.takeIf { it.ownerId == call.accountId }
            ?: fail(404, "NOT_FOUND", "no such upload")
        if (media.bytes == null) fail(409, "UPLOAD_MISSING", "nothing was uploaded")
        media.completed = true
        return json("mediaKey" to media.key, "status" to "ready", "mimeType" to media.mimeType, "sizeBytes" to media.sizeBytes)
    }

    private fun read(key: String): Reply {
        val media = backend.media(key) ?: fail(404, "NOT_FOUND", "no such media")
        return Reply(200, media.bytes!!, media.mimeType)
    }

    companion object {
        const val MAX_MEDIA_BYTES = 64L * 1024 * 1024
    }
}

/** A field of a JSON object as a string (null when absent or null), for areas and tests. */
fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull
