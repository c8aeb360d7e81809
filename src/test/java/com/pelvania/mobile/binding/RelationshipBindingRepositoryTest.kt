package com.pelvania.mobile.binding

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformSecureStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelationshipBindingRepositoryTest {
    private class Seen(val method: String, val path: String, val body: String, val headers: Map<String, String>)

    private val seen = mutableListOf<Seen>()
    private val invitation = """{"id":"inv-1","inviterAccountId":"acc-2","status":"%s","relationshipType":"couple",""" +
        """"issuedAt":"2026-01-01T00:00:00Z","expiresAt":"2026-01-02T00:00:00Z","updatedAt":"2026-01-01T00:00:00Z"}"""
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            seen += Seen(exchange.requestMethod, exchange.requestURI.path, body,
                exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() })
            val reply = when {
                exchange.requestURI.path.endsWith("/preview") -> """{"invitation":${invitation.format("pending")},""" +
                    """"candidate":{"accountId":"acc-2","displayName":"Mo"}}"""
                else -> """{"invitation":${invitation.format("claimed")}}"""
            }.toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun repository(): RelationshipBindingRepository {
        val context = RuntimeEnvironment.getApplication()
        val url = "http://localhost:${server.address.port}"
        val secure = SecurePlatformTokenStore(object : PlatformSecureStore {
            private val values = mutableMapOf<String, String>()
            override fun read(key: String): String? = values[key]
            override fun write(key: String, value: String) { values[key] = value }
            override fun delete(key: String) { values.remove(key) }
        })
        val sessionStore = NativeAuthSessionStore(
            SessionMirrorStore(context.getSharedPreferences("session", Context.MODE_PRIVATE), secureTokenStore = secure),
        )
        sessionStore.save(
            NativeAuthSessionSnapshot(
                baseUrl = url, accessToken = "a".repeat(40), refreshToken = "r".repeat(40),
                accountId = "acc-1", endpointId = "ep-1", expiresAt = "2099-01-01T00:00:00Z",
                refreshExpiresAt = "2099-01-01T00:00:00Z", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
            ),
        )
        val client = NativeAuthApiClient(
            baseUrlProvider = { url },
            endpointIdProvider = { "ep-1" },
            relationshipBffBaseUrlProvider = { url },
            appAttestationProvider = { "attested" },
        )
        return RelationshipBindingRepository(
            client,
            sessionStore,
            AppMirrorStore(context.getSharedPreferences("mirror", Context.MODE_PRIVATE), { "acc-1" }),
        )
    }

    @Test
    fun inviteByPhonePostsTheNormalizedNumberAndKeepsThePendingInvitation() = runBlocking {
        val repository = repository()
        val pending = repository.createInvitationByPhone("139 1234 5678", "couple")

        val request = seen.single()
        assertEquals("POST", request.method)
        assertEquals("/mobile/v1/products/pelvania/users/me/relationships/invitations/by-phone", request.path)
        assertEquals("""{"phoneNumber":"+8613912345678", "relationshipType":"couple", "relationshipLabel":"情侣"}""", request.body)
        assertEquals("Bearer " + "a".repeat(40), request.headers["authorization"])
        assertTrue(request.headers["idempotency-key"].orEmpty().startsWith("relationship-phone-"))
        assertEquals(pending, repository.pendingInvitation())
        assertEquals("inviter", pending.actorRole)
    }

    @Test
    fun acceptingACodePreviewsThenClaimsItAsClaimant() = runBlocking {
        val repository = repository()
        val preview = repository.previewInvitation(" CODE12 ")
        repository.claimInvitation(preview)

        assertEquals(listOf("/relationships/invitations/preview", "/relationships/invitations/claims"),
            seen.map { it.path.removePrefix("/mobile/v1/products/pelvania") })
        assertEquals("""{"code":"CODE12"}""", seen[1].body)
        assertEquals("attested", seen[1].headers["x-platform-app-attestation"])
        val pending = repository.pendingInvitation()!!
        assertEquals("claimant" to "claimed", pending.actorRole to pending.invitationStatus)
    }

    @Test
    fun invalidPhoneOrTypeFailsBeforeAnyRequest() {
        val repository = repository()
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createInvitationByPhone("12345", "couple") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createInvitationByPhone("13912345678", "boss") } }
        assertTrue(seen.isEmpty())
    }
}
