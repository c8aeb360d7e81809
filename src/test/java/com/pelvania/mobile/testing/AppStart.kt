package com.pelvania.mobile.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import backend.Backend
import backend.json
import backend.str
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.chat.TestAndroidKeyStore
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import sun.misc.Unsafe

/**
 * The start's harness: it does the host's part (trusts the backend stand-in's certificate, lets the
 * JVM's HttpURLConnection send PATCH as Android's does, gives the app a keystore), points the app at
 * the stand-in and starts MainActivity under Robolectric; then it taps, types, reads and saves what
 * the screen shows. Job tests reuse it, with a [Partner] acting over the stand-in's HTTP API.
 */
object AppStart {
    /** A stand-in already running alone, named by `-Dpelvania.localBackend` when the JVM started. */
    val externalUrl: String? = System.getProperty("pelvania.localBackend")?.takeIf { it.isNotBlank() }?.removeSuffix("/")

    /** The stand-in in this JVM (started on first use). */
    val backend: Backend by lazy { Backend().start() }

    lateinit var url: String
        private set

    /** Points the app at the stand-in at [url] (this JVM's own unless told), after doing the host's part. */
    fun start(url: String = backend.url): String {
        trustStandIn()
        allowPatch()
        TestAndroidKeyStore.install()
        this.url = url
        System.setProperty("pelvania.localBackend", url)
        return url
    }

    /** Builds MainActivity as a launcher would and lets it settle. */
    fun launch(): ActivityController<MainActivity> {
        if (!::url.isInitialized) start()
        // The home hero draws every frame: frames come only as the clock moves, else setup never idles.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { shown = it.get(); settle() }
    }

    private var shown: Activity? = null
    private var frameBitmap: Bitmap? = null

    /** One frame: the looper runs, then the window is drawn as a device draws it (Compose lays out pending AndroidView content as it draws). */
    private fun frame() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val decor = shown?.window?.decorView?.takeIf { it.width > 0 && it.height > 0 } ?: return
        val bitmap = frameBitmap?.takeIf { it.width == decor.width && it.height == decor.height }
            ?: Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { frameBitmap = it }
        decor.draw(Canvas(bitmap))
    }

    /** Lets background work and the main looper run for about [millis]. */
    fun settle(millis: Long = 2000) {
        repeat((millis / 100).toInt()) { Thread.sleep(100); frame() }
    }

    /** Settles until [condition] holds (at most [millis]); returns whether it did. */
    fun settleUntil(millis: Long = 15_000, condition: () -> Boolean): Boolean {
        repeat((millis / 100).toInt()) {
            if (condition()) return true
            Thread.sleep(100)
            frame()
        }
        return condition()
    }

    /** Clicks the node labelled [label] and lets the screen follow. */
    fun Activity.click(label: String) {
        laidOut()
        runCatching { clickComposeNode(label) }.onFailure { throw AssertionError("nothing to click labelled $label in ${texts()}", it) }
        settle(600)
    }

    /** Types [text] into the text field labelled [label]. */
    fun Activity.type(label: String, text: String) {
        settleUntil(5000) { laidOut(); nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null && it.textsBelow().any { t -> t == label } } }
        val field = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && node.textsBelow().any { it == label }
        } ?: error("no text field labelled $label in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }

    /** Ticks the first unticked checkbox (the sign-in agreement). */
    fun Activity.tick() {
        val box = nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.Off && it.config.getOrNull(SemanticsActions.OnClick) != null }
        box.config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** The texts on screen, dialogs included (compose views nest: the shell's scenes sit in their own). */
    fun Activity.texts(): List<String> = roots().flatMap { root -> unmerged(root.semanticsOwner.unmergedRootSemanticsNode) }
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }.toList()

    /** Draws the window once: nested compose views (the shell's scenes) lay out as they are drawn, which nothing else does here. */
    fun Activity.laidOut() = window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))) }

    fun Activity.screenshot(name: String): File {
        val decor = window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        return File("target/screenshots/$name.png").also { file ->
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun Activity.roots(): Sequence<ViewRootForTest> {
        fun views(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
        return (sequenceOf(window.decorView) + ShadowDialog.getShownDialogs().asSequence().map { it.window!!.decorView })
            .flatMap(::views).filterIsInstance<ViewRootForTest>()
    }

    private fun Activity.nodes(): Sequence<SemanticsNode> = roots().flatMap { merged(it.semanticsOwner.rootSemanticsNode) }

    private fun merged(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::merged)

    private fun unmerged(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::unmerged)

    private fun SemanticsNode.textsBelow(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.textsBelow() }

    // ---- the host's part ----

    private val trust: Pair<SSLContext, X509TrustManager> by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(Backend.keyStore()) }
        val manager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(manager), null) } to manager
    }

    /** The JVM's trust store and default TLS context trust the stand-in's certificate (HttpURLConnection and OkHttp alike). */
    private fun trustStandIn() {
        Backend.keyStore()
        System.setProperty("javax.net.ssl.trustStore", Backend.KEYSTORE.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", Backend.KEYSTORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(trust.first)
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.first.socketFactory)
    }

    /** Android's HttpURLConnection sends PATCH; the JVM's checks a fixed list of methods, which this extends. */
    @Suppress("UNCHECKED_CAST")
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }

    internal val http: OkHttpClient by lazy { OkHttpClient.Builder().sslSocketFactory(trust.first.socketFactory, trust.second).build() }
}

/**
 * A second account acting through the stand-in's HTTP API, as the partner's phone would: it signs in
 * with the OTP that the stand-in sends (read from this JVM's stand-in), completes its profile and sets
 * a password. [call] sends any request with its session.
 */
class Partner(val phone: String = "+86139" + (10_000_000..99_999_999).random()) {
    private val endpointId = "partner-endpoint-" + UUID.randomUUID()
    private val installationId = "partner-installation-" + UUID.randomUUID()
    lateinit var token: String
        private set
    lateinit var accountId: String
        private set
    lateinit var session: JsonObject
        private set

    /** The 11 digits a user types for [phone]. */
    val digits get() = phone.removePrefix("+86")

    class Failure(val status: Int, val body: String) : RuntimeException("HTTP $status $body")

    fun call(method: String, path: String, body: JsonObject? = null, headers: Map<String, String> = emptyMap()): JsonObject {
        val request = Request.Builder().url(AppStart.backend.url + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (::token.isInitialized) header("Authorization", "Bearer $token") }
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        AppStart.http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            if (!response.isSuccessful) throw Failure(response.code, text)
            return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as JsonObject
        }
    }

    private fun endpointContext() = json(
        "identity_domain" to "pelvania", "product_id" to "pelvania", "app_id" to "pelvania-android", "platform" to "android",
        "endpoint_type" to "mobile_app", "session_class" to "mobile", "endpoint_id" to endpointId, "installation_id" to installationId,
    )

    private fun consents() = (call("GET", "/v2/pelvania/consents/registry")["items"] as JsonArray).map { item ->
        JsonObject((item as JsonObject).filterKeys { it in setOf("product_id", "scope", "consent_code", "policy_version", "policy_body_sha256") } + json("decision" to "accepted"))
    }

    private fun signedIn(session: JsonObject): Partner = apply {
        this.session = session
        token = (session["session"] as JsonObject).str("session_token")!!
        accountId = session.str("account_id")!!
    }

    /** OTP sign-in (a new phone makes a new account), accepting the current consents. */
    fun signIn(): Partner {
        val challenge = call("POST", "/v2/pelvania/auth/otp/send", json(
            "phone" to phone, "purpose" to "login_register", "endpoint_context" to endpointContext(), "accepted_consents" to consents(),
        ), mapOf("Idempotency-Key" to UUID.randomUUID().toString()))
        return signedIn(call("POST", "/v2/pelvania/auth/otp/verify", json(
            "phone" to phone, "challenge_id" to challenge.str("challenge_id"), "code" to AppStart.backend.lastOtp(phone),
            "purpose" to "login_register", "endpoint_context" to endpointContext(),
        )))
    }

    /** Password sign-in (a [Failure] for a wrong password). */
    fun logIn(password: String): Partner = signedIn(
        call("POST", "/v2/pelvania/auth/password/login", json(
            "phone" to phone, "password" to password, "endpoint_context" to endpointContext(), "accepted_consents" to consents(),
        ))["session"] as JsonObject,
    )

    fun completeProfile(nickname: String, sex: String = "female", birthDate: String = "1998-05-20"): Partner = apply {
        call("PATCH", "/mobile/v1/products/pelvania/profile", json("nickname" to nickname, "sex" to sex, "birth_date" to birthDate))
    }

    fun setPassword(password: String): Partner = apply {
        session = call("POST", "/v2/pelvania/auth/password/setup", json("password" to password, "endpoint_id" to endpointId))
    }

    /** This partner's session as the app stores one after a password sign-in and a profile read. */
    fun storedSession(): NativeAuthSessionSnapshot {
        val inner = session["session"] as JsonObject
        return NativeAuthSessionSnapshot(
            baseUrl = AppStart.url, accessToken = token, refreshToken = "", accountId = accountId, endpointId = endpointId,
            expiresAt = inner.str("expires_at")!!, refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, displayName = null,
            productProfileStatus = NativeProductProfileStatus.COMPLETE, rawJson = """{"productProfileStatusSource":"bff"}""",
            authProvider = "platform_native_account", sessionId = inner.str("session_id"), installationId = installationId, sessionClass = "mobile",
            assuranceFirstFactor = "password",
        )
    }

    companion object {
        /** An account that signed up earlier: profile complete and a password set. */
        fun existing(nickname: String = "小满", password: String = "harbor2024"): Partner =
            Partner().signIn().completeProfile(nickname).setPassword(password)
    }
}
