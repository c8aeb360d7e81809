package attestation

import com.pelvania.mobile.auth.PelvaniaCapabilitySecurityProvider
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformAppAttestationRequest
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * A plain stand-in for the device's app-attestation service, which a JVM doesn't have. The app finds
 * it through ServiceLoader (META-INF/services in stubs/resources). It attests every operation it is
 * asked for: the token names the app binding, the operation and the time, in plain text, unsigned.
 */
class DeviceAttestationSecurityProvider : PelvaniaCapabilitySecurityProvider {
    override val appAttestationProvider = PlatformAppAttestationProvider(DeviceAttestation::issue)
}

/** The token format, and the service's check of a token that a server asks it to verify. */
object DeviceAttestation {
    private const val PREFIX = "pda1."

    fun issue(request: PlatformAppAttestationRequest): String {
        val claims = linkedMapOf(
            "product_id" to request.productId(), "client_id" to request.clientId(), "app_id" to request.appId(),
            "installation_id" to request.installationId(), "operation" to request.operation(),
            "issued_at" to Instant.now().epochSecond.toString(), "nonce" to UUID.randomUUID().toString(),
        )
        val text = claims.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
    }

    /** The claims of a token this service issued within [maxAgeSeconds], or null. */
    fun verify(token: String?, maxAgeSeconds: Long = 600): Map<String, String>? {
        val body = token?.trim()?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX) ?: return null
        val text = runCatching { String(Base64.getUrlDecoder().decode(body)) }.getOrNull() ?: return null
        val claims = text.split("&").mapNotNull { part ->
            part.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to URLDecoder.decode(it[1], Charsets.UTF_8) }
        }.toMap()
        val issuedAt = claims["issued_at"]?.toLongOrNull() ?: return null
        if (Instant.now().epochSecond - issuedAt !in -60..maxAgeSeconds) return null
        return claims.takeIf { listOf("product_id", "app_id", "installation_id", "operation").none { claims[it].isNullOrBlank() } }
    }
}
