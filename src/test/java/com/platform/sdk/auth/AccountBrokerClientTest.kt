/*
 * Tests AccountBrokerClient against a fake transport that echoes the request's scopes and nonce
 * into a response with a fixed id, and that reports the session revoked while a flag is set. A
 * session is acquired with a mixed-case scope, and the request is shown carrying the registered
 * lowercase scope. A revoked session then refuses its token, and a second acquire is refused as a
 * replay because the fake answers with the same response id and nonce again.
 */
package com.platform.sdk.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AccountBrokerClientTest {
    @Test
    fun acquireReturnsABoundSessionAndRefusesAReplayedResponse() {
        val registration = AccountBrokerAppRegistration(
            "phone", "phone-android", "phone-lobster-android", "com.example.lobster",
            setOf("A".repeat(64)), setOf("account:identity:read"),
        )
        var sent: AccountBrokerRequest? = null
        var revoked = false
        val transport = object : AccountBrokerTransport {
            override fun isAvailable() = true
            override fun exchange(request: AccountBrokerRequest): AccountBrokerResponse {
                sent = request
                return AccountBrokerResponse(
                    "resp-1", "child-token", 1_200_000L, "subject", "account", "phone", "session", "token-1",
                    "account-platform", "phone-lobster-android", "phone-android", request.scopes(), request.nonce(),
                )
            }
            override fun requireActive(session: AccountSessionReference) {
                if (revoked) throw AccountBrokerException("ACCOUNT_BROKER_SESSION_REVOKED", "revoked")
            }
        }
        val client = AccountBrokerClient(
            AccountBrokerPolicy(listOf(registration)), transport, InMemoryAccountBrokerReplayStore(),
            { "nonce-0123456789abcdef" }, { 1_000_000L },
        )
        // The caller's lowercase digest differs only in case from the uppercase one registered
        // above, yet acquire accepts it.
        val caller = AccountBrokerCallerIdentity("com.example.lobster", "a".repeat(64))

        val session = client.acquire(caller, "install-1", setOf("Account:Identity:Read"))
        assertEquals("child-token", session.accessToken())
        assertEquals("install-1", sent!!.installationId())
        assertEquals(setOf("account:identity:read"), sent!!.scopes())
        revoked = true
        // Reading the token asks the transport whether the session is still active, so flipping
        // the flag takes effect on the next read without a new acquire.
        assertEquals("ACCOUNT_BROKER_SESSION_REVOKED", assertThrows(AccountBrokerException::class.java) { session.accessToken() }.code())
        revoked = false
        val replay = assertThrows(AccountBrokerException::class.java) {
            client.acquire(caller, "install-1", setOf("account:identity:read"))
        }
        assertEquals("ACCOUNT_BROKER_RESPONSE_REPLAYED", replay.code())
    }
}
