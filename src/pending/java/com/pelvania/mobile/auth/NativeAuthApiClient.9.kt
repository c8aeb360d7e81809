package com.pelvania.mobile.auth

import android.util.Log
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.io.ByteArrayInputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject

private const val TAG = "PelvaniaNativeAuth"

fun buildRequestHeaderNames(
    headers: Map<String, String>,
    hasBody: Boolean,
    hasAuth: Boolean,
    authorityOverride: TlsAuthorityOverride? = null,
): List<String> {
    // A linked set keeps insertion order and drops repeats: "accept" first, then "host", caller
    // keys, "authorization", "content-type". Caller keys are added as given, so only an exact
    // lowercase match collapses with the built-in names.
    val normalizedHeaders = linkedSetOf("accept")
    if (authorityOverride != null) {
        normalizedHeaders.add("host")
    }
    normalizedHeaders.addAll(headers.keys)
    if (hasAuth) {
        normalizedHeaders.add("authorization")
    }
    if (hasBody) {
        normalizedHeaders.add("content-type")
    }
    return normalizedHeaders.toList()
}

/**
 * The scheme check is case-insensitive, and only dotted IPv4 hosts qualify. Named and IPv6 hosts
 * never use the IP-literal path.
 */
fun shouldUseIpLiteralTlsCompat(url: URL): Boolean {
    return url.protocol.equals("https", ignoreCase = true) && isIpv4LiteralHost(url.host)
}

/**
 * Examples: "138 0013 8000" becomes "+8613800138000"; "0086 13800138000" and "+86 138-0013-8000"
 * become "+8613800138000". Blank input returns "". A "+" or "00" with no digits after it returns
 * the trimmed input unchanged.
 */
fun normalizePhoneNumberForApi(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) {
        return trimmed
    }
    val raw = trimmed
        .replace(" ", "")
        .replace("-", "")
        .replace("(", "")
        .replace(")", "")
    if (raw.startsWith("+")) {
        val digits = raw.drop(1).filter(Char::isDigit)
        return if (digits.isEmpty()) trimmed else "+$digits"
    }
    if (raw.startsWith("00")) {
        val digits = raw.drop(2).filter(Char::isDigit)
        return if (digits.isEmpty()) trimmed else "+$digits"
    }

    val digits = raw.filter(Char::isDigit)
    return when {
        // Eleven digits starting with 1 get the +86 prefix. Eleven or more digits starting with 86
        // only get "+". Anything else is returned with spaces, dashes and parentheses removed but
        // other characters kept.
        digits.length == 11 && digits.startsWith("1") -> "+86$digits"
        digits.length >= 11 && digits.startsWith("86") -> "+$digits"
        else -> raw
    }
}

fun resolveNativeAuthTlsAuthorityOverride(
    url: URL,
    authorityHost: String?,
    certificateHost: String? = null,
): TlsAuthorityOverride? {
    return buildTlsAuthorityOverride(
        url = url,
        authorityHost = authorityHost,
        certificateHost = certificateHost,
    )
}

fun buildTlsAuthorityOverride(
    url: URL,
    authorityHost: String?,
    certificateHost: String? = null,
): TlsAuthorityOverride? {
    if (!shouldUseIpLiteralTlsCompat(url)) {
        return null
    }

    val normalizedAuthorityHost = normalizeAuthorityHost(authorityHost)
    // An authority host that is itself an IPv4 literal yields no override. The request then falls
    // through to the plain IP-literal branch in configureTlsCompat.
    if (normalizedAuthorityHost.isEmpty() || isIpv4LiteralHost(normalizedAuthorityHost)) {
        return null
    }

    val normalizedCertificateHost = normalizeAuthorityHost(certificateHost)
        .takeIf { it.isNotEmpty() && it != normalizedAuthorityHost }
        ?.takeIf { isLoopbackHost(url.host) || it == url.host }
    val requestPort = if (url.port >= 0) url.port else url.defaultPort
    val hostHeader = if (requestPort > 0 && requestPort != url.defaultPort) {
        "$normalizedAuthorityHost:$requestPort"
    } else {
        normalizedAuthorityHost
    }

    return TlsAuthorityOverride(
        hostHeader = hostHeader,
        tlsServerName = normalizedAuthorityHost,
        hostnameVerificationHost = normalizedAuthorityHost,
        hostnameVerificationFallbackHost = normalizedCertificateHost,
    )
}

private fun isLoopbackHost(host: String): Boolean {
    return host == "127.0.0.1" || host == "localhost" || host == "::1"
}

internal fun isIpv4LiteralHost(host: String): Boolean {
    val parts = host.trim().split('.')
    if (parts.size != 4) {
        return false
    }

    return parts.all { part ->
        if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) {
            return@all false
        }

        val value = part.toIntOrNull() ?: return@all false
        value in 0..255
    }
}

private fun normalizeAuthorityHost(value: String?): String {
    val rawValue = value?.trim().orEmpty()
    if (rawValue.isEmpty()) {
        return ""
    }

    val withoutScheme = rawValue.substringAfter("://", rawValue)
    val authority = withoutScheme
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .trim()
    if (authority.isEmpty()) {
        return ""
    }

    val hostAndMaybePort = authority.substringAfterLast('@').trim()
    if (hostAndMaybePort.isEmpty() || hostAndMaybePort.startsWith("[")) {
        return ""
    }
    return hostAndMaybePort.substringBefore(':').trim()
}

fun configureTlsCompat(
    connection: HttpURLConnection,
    url: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaSocketFactory: SSLSocketFactory?,
): String {
    // Non-HTTPS connections are left untouched and report "default".
    val httpsConnection = connection as? HttpsURLConnection ?: return "default"
    // When a bundled CA factory exists it becomes the delegate for the SNI wrapper, replacing the
    // connection's own factory.
    val baseSocketFactory = debugCaSocketFactory ?: httpsConnection.sslSocketFactory
    // The override takes priority over the IP-literal handling. A non-literal host only ever gets
    // the bundled CA swapped in. The returned label is the tlsCompat value written to the request
    // logs.
    return when {
        authorityOverride != null -> {
            httpsConnection.sslSocketFactory = IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                serverName = authorityOverride.tlsServerName,
            )
            httpsConnection.hostnameVerifier = OverrideHostnameVerifier(
                expectedHost = authorityOverride.hostnameVerificationHost,
                fallbackExpectedHost = authorityOverride.hostnameVerificationFallbackHost,
            )
            if (debugCaSocketFactory != null) {
                "ip-literal-sni-authority-host+bundled-ca"
            } else {
                "ip-literal-sni-authority-host"
            }
        }

        !shouldUseIpLiteralTlsCompat(url) -> {
            if (debugCaSocketFactory == null) {
                "default"
            } else {
                httpsConnection.sslSocketFactory = debugCaSocketFactory
                "bundled-ca"
            }
        }

        else -> {
            httpsConnection.sslSocketFactory = IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                serverName = url.host,
            )
            httpsConnection.hostnameVerifier = IpLiteralHostnameVerifier(url.host)
            if (debugCaSocketFactory != null) {
                "ip-literal-sni+ip-hostname+bundled-ca"
            } else {
                "ip-literal-sni+ip-hostname"
            }
        }
    }
}

/**
 * Null or empty PEM gives null, so callers keep the connection's own socket factory.
 */
fun buildDebugCaSocketFactory(debugCaPem: ByteArray?): SSLSocketFactory? {
    if (debugCaPem == null || debugCaPem.isEmpty()) {
        return null
    }

    return buildTlsSocketFactoryBundle(debugCaPem).socketFactory
}

fun buildTlsCompatOkHttpClient(
    url: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaPem: ByteArray?,
    retryOnConnectionFailure: Boolean = true,
    hostHeaderOverride: String? = null,
    connectTimeoutMs: Long? = null,
    writeTimeoutMs: Long? = null,
    readTimeoutMs: Long? = null,
    callTimeoutMs: Long? = null,
): OkHttpClient {
    val useIpLiteralTlsCompat = shouldUseIpLiteralTlsCompat(url)
    // In this fast path nothing TLS-related is set, so OkHttp keeps its default socket factory,
    // trust manager and hostname verifier.
    if (authorityOverride == null && debugCaPem == null && !useIpLiteralTlsCompat) {
        val builder = applyTimeouts(
            OkHttpClient.Builder().retryOnConnectionFailure(retryOnConnectionFailure),
            connectTimeoutMs = connectTimeoutMs,
            writeTimeoutMs = writeTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            callTimeoutMs = callTimeoutMs,
        )
        // A network interceptor runs after OkHttp has added its own headers, so header() replaces
        // the Host value sent on the wire. A blank override is ignored.
        hostHeaderOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { hostHeader ->
                builder.addNetworkInterceptor(
                    Interceptor { chain ->
                        chain.proceed(
                            chain.request().newBuilder()
                                .header("Host", hostHeader)
                                .build(),
                        )
                    },
                )
            }
        return builder.build()
    }

    // With no PEM this falls back to the system trust store. It is still built explicitly because
    // sslSocketFactory needs the trust manager that matches the factory.
    val tlsBundle = buildTlsSocketFactoryBundle(debugCaPem)
    val baseSocketFactory = tlsBundle.socketFactory
    val socketFactory = when {
        authorityOverride != null -> {
            IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                serverName = authorityOverride.tlsServerName,
            )
        }

        useIpLiteralTlsCompat -> {
            IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                serverName = url.host,
            )
        }

        else -> {
            baseSocketFactory
        }
    }
    val builder = applyTimeouts(
        OkHttpClient.Builder().retryOnConnectionFailure(retryOnConnectionFailure),
        connectTimeoutMs = connectTimeoutMs,
        writeTimeoutMs = writeTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        callTimeoutMs = callTimeoutMs,
    )
        .sslSocketFactory(socketFactory, tlsBundle.trustManager)
    // When neither case applies, OkHttp's default hostname verifier is kept.
    when {
        authorityOverride != null -> {
            builder.hostnameVerifier(
                OverrideHostnameVerifier(
                    expectedHost = authorityOverride.hostnameVerificationHost,
                    fallbackExpectedHost = authorityOverride.hostnameVerificationFallbackHost,
                ),
            )
        }

        useIpLiteralTlsCompat -> {
            builder.hostnameVerifier(IpLiteralHostnameVerifier(url.host))
        }
    }
    hostHeaderOverride
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { hostHeader ->
            builder.addNetworkInterceptor(
                Interceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header("Host", hostHeader)
                            .build(),
                    )
                },
            )
        }
    return builder.build()
}

private fun applyTimeouts(
    builder: OkHttpClient.Builder,
    connectTimeoutMs: Long?,
    writeTimeoutMs: Long?,
    readTimeoutMs: Long?,
    callTimeoutMs: Long?,
): OkHttpClient.Builder {
    // Null or non-positive values leave OkHttp's default timeout in place. This means 0 cannot be
    // passed here to turn a timeout off.
    connectTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.connectTimeout(it, TimeUnit.MILLISECONDS) }
    writeTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.writeTimeout(it, TimeUnit.MILLISECONDS) }
    readTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.readTimeout(it, TimeUnit.MILLISECONDS) }
    callTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.callTimeout(it, TimeUnit.MILLISECONDS) }
    return builder
}

fun buildTlsSocketFactoryBundle(
    debugCaPem: ByteArray?,
): TlsSocketFactoryBundle {
    // An empty byte array is treated the same as no bundled CA.
    if (debugCaPem == null || debugCaPem.isEmpty()) {
        return buildSystemTlsSocketFactoryBundle()
    }

    // This throws IllegalStateException if the PEM holds no X.509 certificate, and
    // CertificateFactory throws on malformed input.
    val debugCertificates = loadCertificates(debugCaPem)
    val systemTrustManager = buildTrustManager()
    val debugTrustManager = buildTrustManager(certificates = debugCertificates)
    val trustManager = CompositeTrustManager(
        systemTrustManager = systemTrustManager,
        debugTrustManager = debugTrustManager,
        debugCertificates = debugCertificates,
    )

    val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), null)
    }
    return TlsSocketFactoryBundle(
        socketFactory = sslContext.socketFactory,
        trustManager = trustManager,
    )
}

fun buildSystemTlsSocketFactoryBundle(): TlsSocketFactoryBundle {
    val trustManager = buildTrustManager()
    val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), null)
    }
    return TlsSocketFactoryBundle(
        socketFactory = sslContext.socketFactory,
        trustManager = trustManager,
    )
}

fun buildTrustManager(pemBytes: ByteArray? = null): X509TrustManager {
    if (pemBytes != null) {
        return buildTrustManager(certificates = loadCertificates(pemBytes))
    }

    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's default trust store.
    trustManagerFactory.init(null as KeyStore?)
    return trustManagerFactory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .firstOrNull()
        ?: throw IllegalStateException("No X509TrustManager available for Android auth TLS")
}

fun buildTrustManager(certificates: List<X509Certificate>): X509TrustManager {
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // load(null, null) initialises an empty store. Only the given certificates are trusted,
        // each under a distinct index alias.
        load(null, null)
        certificates.forEachIndexed { index, certificate ->
            setCertificateEntry("pelvania-debug-ca-$index", certificate)
        }
    }
    trustManagerFactory.init(keyStore)
    return trustManagerFactory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .firstOrNull()
        ?: throw IllegalStateException("No X509TrustManager available for Android auth TLS")
}

private fun loadCertificates(pemBytes: ByteArray): List<X509Certificate> {
    val certificateFactory = CertificateFactory.getInstance("X.509")
    val certificates = ByteArrayInputStream(pemBytes).use { inputStream ->
        certificateFactory.generateCertificates(inputStream)
    }.filterIsInstance<X509Certificate>()
    if (certificates.isEmpty()) {
        throw IllegalStateException("Bundled Android debug CA did not contain an X509 certificate")
    }
    return certificates
}

internal fun logRequestStart(
    method: String,
    url: URL,
    hasBody: Boolean,
    hasAuth: Boolean,
    headerNames: List<String>,
    tlsCompatMode: String,
) {
    safeLogInfo(
        buildString {
            append("request_start ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" hasBody=").append(hasBody)
            append(" hasAuth=").append(hasAuth)
            append(" headers=").append(headerNames.joinToString(prefix = "[", postfix = "]"))
            append(" tlsCompat=").append(tlsCompatMode)
        },
    )
}

internal fun logRequestSuccess(
    method: String,
    url: URL,
    statusCode: Int,
    contentType: String?,
    responseText: String,
    tlsCompatMode: String,
    tlsSummary: String?,
) {
    safeLogInfo(
        buildString {
            append("request_success ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" status=").append(statusCode)
            append(" contentType=").append(contentType.orEmpty())
            append(" bodyLength=").append(responseText.length)
            append(" tlsCompat=").append(tlsCompatMode)
            append(" tls=").append(tlsSummary.orEmpty())
        },
    )
}

internal fun logRequestHttpError(
    method: String,
    url: URL,
    statusCode: Int,
    contentType: String?,
    responseText: String,
    tlsCompatMode: String,
    tlsSummary: String?,
) {
    safeLogWarn(
        buildString {
            append("request_http_error ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" status=").append(statusCode)
            append(" code=").append(parseErrorCodeForLog(responseText).orEmpty())
            // Newlines are flattened so each error stays on one log line. A body without a message
            // logs "request_failed_<status>".
            append(" message=").append(parseErrorMessageForLog(responseText, statusCode).replace('\n', ' '))
            append(" contentType=").append(contentType.orEmpty())
            append(" bodyLength=").append(responseText.length)
            append(" tlsCompat=").append(tlsCompatMode)
            append(" tls=").append(tlsSummary.orEmpty())
        },
    )
}

private fun parseErrorMessageForLog(rawJson: String, statusCode: Int): String {
    return parseErrorField(rawJson, "message") ?: "request_failed_$statusCode"
}

private fun parseErrorCodeForLog(rawJson: String): String? {
    return parseErrorField(rawJson, "code")
}

/**
 * The field is looked up at the top level first, then under "error". For example,
 * {"error":{"code":"E1"}} gives "E1", and so does {"code":"","error":{"code":"E1"}}. optString
 * turns non-string values into text, and a body that is not JSON gives null.
 */
internal fun parseErrorField(rawJson: String, field: String): String? {
    return runCatching {
        val json = JSONObject(rawJson)
        json.optString(field, "")
            .trim()
            .takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("error")
                ?.optString(field, "")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}

internal fun logRequestTransportError(
    method: String,
    url: URL,
    hasBody: Boolean,
    hasAuth: Boolean,
    headerNames: List<String>,
    error: Exception,
    tlsCompatMode: String,
    tlsSummary: String?,
) {
    safeLogError(
        buildString {
            append("request_transport_error ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" hasBody=").append(hasBody)
            append(" hasAuth=").append(hasAuth)
            append(" headers=").append(headerNames.joinToString(prefix = "[", postfix = "]"))
            append(" tlsCompat=").append(tlsCompatMode)
            append(" error=").append(error.javaClass.simpleName).append(':').append(error.message.orEmpty())
            append(" causes=").append(buildCauseSummary(error))
            append(" tls=").append(tlsSummary.orEmpty())
        },
        error = error,
    )
}

/**
 * runCatching swallows any failure from android.util.Log, for example where it is unavailable
 * off-device, so a logging problem never interrupts a request.
 */
private fun safeLogInfo(message: String) {
    runCatching { Log.i(TAG, message) }
}

internal fun safeLogWarn(message: String) {
    runCatching { Log.w(TAG, message) }
}

private fun safeLogError(message: String, error: Throwable? = null) {
    runCatching {
        if (error == null) {
            Log.e(TAG, message)
        } else {
            Log.e(TAG, message, error)
        }
    }
}

/**
 * Lowercase hex SHA-256 of the DER encoding, always 64 characters.
 */
internal fun certificateFingerprint(certificate: X509Certificate): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Non-SSL sockets are returned unchanged. getSSLParameters returns a copy, so the edited
 * parameters must be set back on the socket to take effect.
 */
internal fun configureIpLiteralSni(socket: Socket, sniHost: String): Socket {
    val sslSocket = socket as? SSLSocket ?: return socket
    val sslParameters = sslSocket.sslParameters
    sslParameters.serverNames = listOf(SNIHostName(sniHost))
    sslSocket.sslParameters = sslParameters
    return sslSocket
}

fun certificateMatchesIpLiteralHost(
    certificate: X509Certificate,
    ipLiteralHost: String,
): Boolean {
    val normalizedHost = ipLiteralHost.trim()
    if (!isIpv4LiteralHost(normalizedHost)) {
        return false
    }

    val subjectAlternativeNames = runCatching {
        certificate.subjectAlternativeNames
    }.getOrNull().orEmpty()

    // SAN entries are (type, value) pairs, where type 7 is iPAddress and type 2 is dNSName. If the
    // SAN list cannot be parsed it is treated as empty, and the subject CN is the only thing
    // compared.
    subjectAlternativeNames.forEach { entry ->
        val type = entry.getOrNull(0) as? Int ?: return@forEach
        val value = entry.getOrNull(1)?.toString()?.trim().orEmpty()
        if (
            (type == 7 || type == 2) &&
            value.equals(normalizedHost, ignoreCase = true)
        ) {
            return true
        }
    }

    // This takes the first "CN=" attribute of the subject name and compares it case-insensitively
    // with the trimmed IP.
    val commonName = certificate.subjectX500Principal.name
        .split(',')
        .map { it.trim() }
        .firstOrNull { it.startsWith("CN=", ignoreCase = true) }
        ?.substringAfter('=')
        ?.trim()
        .orEmpty()
    return commonName.equals(normalizedHost, ignoreCase = true)
}

internal fun describeUrl(url: URL): String {
    // A URL without an explicit port logs its scheme default, e.g. 443 for https.
    val port = if (url.port >= 0) url.port else url.defaultPort
    return "scheme=${url.protocol} host=${url.host} port=$port path=${url.path}"
}

/**
 * cipherSuite and peerPrincipal throw before the handshake or when the peer is unverified, so
 * those failures read as empty. The result is null when neither value is available.
 */
internal fun buildTlsSummary(connection: HttpURLConnection): String? {
    val httpsConnection = connection as? HttpsURLConnection ?: return null
    val cipherSuite = runCatching { httpsConnection.cipherSuite }.getOrNull().orEmpty()
    val peerPrincipal = runCatching { httpsConnection.peerPrincipal?.name.orEmpty() }.getOrDefault("")
    return listOf(
        cipherSuite.takeIf { it.isNotEmpty() }?.let { "cipher=$it" },
        peerPrincipal.takeIf { it.isNotEmpty() }?.let { "peer=$it" },
    )
        .filterNotNull()
        .joinToString(",")
        .ifBlank { null }
}

/**
 * This lists at most four nested causes, e.g. "IOException:x -> EOFException:". The cap also
 * bounds a cyclic cause chain. It returns "none" when there is no cause.
 */
private fun buildCauseSummary(error: Throwable): String {
    val causes = mutableListOf<String>()
    var currentCause = error.cause
    while (currentCause != null && causes.size < 4) {
        causes += "${currentCause.javaClass.simpleName}:${currentCause.message.orEmpty()}"
        currentCause = currentCause.cause
    }
    return causes.takeIf { it.isNotEmpty() }?.joinToString(" -> ") ?: "none"
}

/**
 * Branch order matters here. SSLProtocolException and SSLHandshakeException are checked before the
 * generic cases, and unmatched errors fall back to their own trimmed message or a generic text.
 */
fun formatTransportFailure(baseUrl: String, error: Exception): String {
    val message = error.message?.trim().orEmpty()
    return when (error) {
        is SSLProtocolException -> {
            when {
                message.contains("Unable to parse TLS packet header", ignoreCase = true) -> {
                    "当前登录地址 $baseUrl 的 TLS 响应头无法被 Android 解析，请检查 18446 端口是否始终返回 HTTPS、前置代理是否混入明文响应，并结合 logcat 里的 request_transport_error 继续排查。"
                }

                else -> "与 $baseUrl 建立安全连接失败，请检查服务器 TLS 配置后重试。"
            }
        }

        is SSLHandshakeException -> {
            if (
                message.contains("Trust anchor", ignoreCase = true) ||
                message.contains("CertPath", ignoreCase = true) ||
                message.contains("unable to verify the first certificate", ignoreCase = true) ||
                message.contains("unable to get local issuer certificate", ignoreCase = true) ||
                message.contains("certificate", ignoreCase = true)
            ) {
                "当前登录链路的证书校验失败，可能是打包进 App 的调试证书已过期、与当前服务端证书不匹配，或服务端证书链不完整。请更新调试证书后重装，或检查服务器证书配置。"
            } else {
                "与 $baseUrl 的证书握手失败，请检查当前调试证书和服务器证书配置。"
            }
        }

        is UnknownHostException -> {
            "无法解析 $baseUrl，请确认当前登录地址和 DNS 配置。"
        }

        is ConnectException -> {
            "无法连接到 $baseUrl，请确认手机网络可访问该服务。"
        }

        is SocketException -> {
            // ConnectException is a SocketException subclass, so it must stay matched above this
            // branch or it would get the reset/abort text.
            when {
                message.contains("Connection reset", ignoreCase = true) ||
                    message.contains("broken pipe", ignoreCase = true) ||
                    message.contains("Software caused connection abort", ignoreCase = true) -> {
                    "与 $baseUrl 的 TLS 连接在握手或首个请求后被对端重置，请检查 18446 的证书链、SNI/default_sni 和反向代理转发配置。"
                }

                else -> "与 $baseUrl 的网络连接被中途断开，请检查公网链路并结合 logcat 继续排查。"
            }
        }

        is SocketTimeoutException -> "连接 $baseUrl 超时，请稍后重试。"
        else -> message.ifEmpty { "请求失败，请稍后再试" }
    }
}

/**
 * Only the start of the text is checked, after leading whitespace is skipped.
 */
internal fun looksLikeHtml(value: String): Boolean {
    val normalized = value.trimStart()
    return normalized.startsWith("<!DOCTYPE html", ignoreCase = true) ||
        normalized.startsWith("<html", ignoreCase = true) ||
        normalized.startsWith("<h1", ignoreCase = true) ||
        normalized.startsWith("<h2", ignoreCase = true)
}

/**
 * Null or blank keys throw IllegalArgumentException. The trimmed value is returned.
 */
internal fun String?.requireCoReadingIdempotencyKey(): String {
    return this?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException("Co-reading Idempotency-Key is required")
}

/**
 * Values are raw JSON fragments, so "true" is sent as a boolean rather than a string.
 */
fun buildRelationshipUnpairRequestBody(): String = simpleJsonObject(
    "confirmRelationshipEnd" to "true",
    "confirmImmediateSharedRevocation" to "true",
)

fun buildCoReadingCardRequestBody(
    entrySource: String,
    contentId: String?,
    idempotencyKey: String,
): String {
    return simpleJsonObject(
        "entrySource" to simpleJsonString(canonicalCoReadingEntrySource(entrySource)),
        "contentId" to contentId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingCardRefreshRequestBody(
    excludeContentIds: List<String>,
    expectedRevision: Int,
    idempotencyKey: String,
): String {
    // Blank ids are dropped. If none remain the value is null rather than "[]".
    val excludedIds = excludeContentIds
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .takeIf { it.isNotEmpty() }
        ?.joinToString(prefix = "[", postfix = "]", transform = ::simpleJsonString)
    return simpleJsonObject(
        "excludeContentIds" to excludedIds,
        "expectedRevision" to expectedRevision.toString(),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingSessionRequestBody(
    mode: String,
    idempotencyKey: String,
): String {
    return simpleJsonObject(
        "mode" to simpleJsonString(canonicalCoReadingMode(mode)),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingTakeRequestBody(
    segmentId: String,
    mediaUploadIntentId: String,
    durationMs: Int,
    offsetMs: Int,
    expectedRevision: Int,
    captureLeaseToken: String?,
    idempotencyKey: String,
): String {
    return simpleJsonObject(
        "segmentId" to simpleJsonString(segmentId.trim()),
        "mediaUploadIntentId" to simpleJsonString(mediaUploadIntentId.trim()),
        "durationMs" to durationMs.toString(),
        "offsetMs" to offsetMs.toString(),
        "expectedRevision" to expectedRevision.toString(),
        "captureLeaseToken" to captureLeaseToken?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingControlRequestBody(
    action: String,
    expectedRevision: Int,
    cursorSegmentId: String?,
    playbackOffsetMs: Int?,
    speed: Double?,
    idempotencyKey: String,
): String {
    return simpleJsonObject(
        "action" to simpleJsonString(canonicalCoReadingControlAction(action)),
        "expectedRevision" to expectedRevision.toString(),
        "cursorSegmentId" to cursorSegmentId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        "playbackOffsetMs" to playbackOffsetMs?.toString(),
        "speed" to speed?.toString(),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingCompleteRequestBody(
    decision: String,
    workMediaUploadIntentId: String?,
    durationMs: Int?,
    expectedRevision: Int,
    idempotencyKey: String,
): String {
    // The decision is matched case-insensitively and anything other than publish/discard throws
    // IllegalArgumentException.
    val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
    require(normalizedDecision == "publish" || normalizedDecision == "discard") {
        "decision must be publish or discard"
    }
    return simpleJsonObject(
        "decision" to simpleJsonString(normalizedDecision),
        "workMediaUploadIntentId" to workMediaUploadIntentId
            ?.takeIf { normalizedDecision == "publish" }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::simpleJsonString),
        "durationMs" to durationMs
            ?.takeIf { normalizedDecision == "publish" && it > 0 }
            ?.toString(),
        "expectedRevision" to expectedRevision.toString(),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

/**
 * Legacy names map onto the two canonical sources. Unknown values throw instead of passing
 * through.
 */
private fun canonicalCoReadingEntrySource(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
        "private_ai_chat_function",
        "single_companion_chat_button",
        -> "single_companion_chat_button"
        "dual_chat_function",
        "dual_chat_button",
        -> "dual_chat_button"
        else -> throw IllegalArgumentException("Unsupported canonical co-reading entry source")
    }
}

/**
 * Several aliases collapse onto three canonical modes, e.g. "solo" becomes "self_read". Unknown
 * modes throw.
 */
private fun canonicalCoReadingMode(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
        "pair_read",
        "together",
        "read_together",
        "together_read",
        -> "together_read"
        "solo",
        "read_for_self",
        "self_read",
        -> "self_read"
        "read_for_partner",
        "read_to_partner",
        -> "read_to_partner"
        else -> throw IllegalArgumentException("Unsupported canonical co-reading mode")
    }
}

internal fun canonicalCoReadingControlAction(value: String): String {
    val normalizedAction = value.trim().lowercase(Locale.ROOT)
    return when (normalizedAction) {
        "switch_content" -> throw IllegalArgumentException(
            "Content refresh belongs to the selection card",
        )
        "start_countdown", "begin_reconnect", "resume_after_reconnect", "set_scroll_speed",
        "start_recording", "pause_recording", "resume_recording", "finish_recording",
        "restart_take", "play_preview", "pause_preview",
        "seek_preview", "rewind_to_segment", "send_invitation", "accept_invitation",
        "decline_invitation", "cancel_countdown", "fail",
        -> normalizedAction
        "resume" -> "resume_recording"
        "pause" -> "pause_recording"
        "sent" -> "finish_recording"
        "rewind" -> "rewind_to_segment"
        "preview" -> "play_preview"
        "discard" -> "fail"
        else -> throw IllegalArgumentException(
            "Unsupported canonical co-reading control action",
        )
    }
}
