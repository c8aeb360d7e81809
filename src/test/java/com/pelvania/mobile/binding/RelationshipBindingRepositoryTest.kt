/*
 * Drives RelationshipBindingRepository through a real NativeAuthApiClient against a
 * LoopbackBackend, then inspects the requests it recorded. The backend answers any path ending in
 * /preview with a pending invitation and every other path with a claimed one. The tests cover
 * phone invitations, previewing then claiming a code, input refused before any request, and an
 * unpair confirmed through RelationshipBindingViewModel. Each test builds its repository through
 * repository(), and the backend is closed after each test.
 */
package com.pelvania.mobile.binding

import android.content.Context
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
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
    /**
     * String.format fills the %s with the invitation status. Every other field is fixed, so both
     * answers differ only in status.
     */
    private val invitation = """{"id":"inv-1","inviterAccountId":"acc-2","status":"%s","relationshipType":"couple",""" +
        """"issuedAt":"2026-01-01T00:00:00Z","expiresAt":"2026-01-02T00:00:00Z","updatedAt":"2026-01-01T00:00:00Z"}"""
    private val backend = LoopbackBackend("acc-1") { r ->
        if (r.path.endsWith("/preview")) {
            """{"invitation":${invitation.format("pending")},"candidate":{"accountId":"acc-2","displayName":"Mo"}}"""
        } else {
            """{"invitation":${invitation.format("claimed")}}"""
        }
    }
    /**
     * A getter, so each read sees every request recorded up to that moment.
     */
    private val seen get() = backend.requests
    /**
     * Each read builds a new store over the same "mirror" preferences. What the unpair test saves
     * through one instance is therefore read by the repository's.
     */
    private val mirror get() = AppMirrorStore(RuntimeEnvironment.getApplication().getSharedPreferences("mirror", Context.MODE_PRIVATE), { "acc-1" })

    @After
    fun stop() = backend.close()

    /**
     * Only the unpair test turns the lifecycle contract on.
     */
    private fun repository(lifecycleContract: Boolean = false): RelationshipBindingRepository {
        val context = RuntimeEnvironment.getApplication()
        // Both base URL providers point at the one backend, so auth and relationship calls are
        // recorded together. "attested" is the header value checked in the claim test.
        val client = NativeAuthApiClient(
            baseUrlProvider = { backend.url },
            endpointIdProvider = { "ep-1" },
            relationshipBffBaseUrlProvider = { backend.url },
            appAttestationProvider = { "attested" },
        )
        return RelationshipBindingRepository(
            client,
            backend.sessionStore(context),
            mirror,
            relationshipLifecycleContractAvailable = lifecycleContract,
        )
    }

    @Test
    fun inviteByPhonePostsTheNormalizedNumberAndKeepsThePendingInvitation() = runBlocking {
        val repository = repository()
        // Worked example: "139 1234 5678" is posted as "+8613912345678", with the spaces removed
        // and +86 put in front.
        val pending = repository.createInvitationByPhone("139 1234 5678", "couple")

        // single() also asserts that exactly one request was made.
        val request = seen.single()
        assertEquals("POST", request.method)
        assertEquals("/mobile/v1/products/pelvania/users/me/relationships/invitations/by-phone", request.path)
        // The body is compared as an exact string, so key order, the spaces after commas and the
        // label 情侣 for couple all matter.
        assertEquals("""{"phoneNumber":"+8613912345678", "relationshipType":"couple", "relationshipLabel":"情侣"}""", request.body)
        assertEquals("Bearer tok", request.headers["authorization"])
        // Only the prefix is fixed; the rest of the key varies per call.
        assertTrue(request.headers["idempotency-key"].orEmpty().startsWith("relationship-phone-"))
        assertEquals(pending, repository.pendingInvitation())
        assertEquals("inviter", pending.actorRole)
    }

    @Test
    fun acceptingACodePreviewsThenClaimsItAsClaimant() = runBlocking {
        val repository = repository()
        // The spaces around the code are trimmed; the claim body asserted below is
        // {"code":"CODE12"}.
        val preview = repository.previewInvitation(" CODE12 ")
        repository.claimInvitation(preview)

        // Removing the product prefix compares the relative paths, in order: the preview first,
        // then the claim.
        assertEquals(listOf("/relationships/invitations/preview", "/relationships/invitations/claims"),
            seen.map { it.path.removePrefix("/mobile/v1/products/pelvania") })
        assertEquals("""{"code":"CODE12"}""", seen[1].body)
        assertEquals("attested", seen[1].headers["x-platform-app-attestation"])
        val pending = repository.pendingInvitation()!!
        // "claimed" comes from the backend's non-preview answer; the role is claimant because this
        // side entered the code.
        assertEquals("claimant" to "claimed", pending.actorRole to pending.invitationStatus)
    }

    @Test
    fun invalidPhoneOrTypeFailsBeforeAnyRequest() {
        val repository = repository()
        // assertThrows takes a plain lambda, so each suspend call is wrapped in runBlocking.
        // "12345" is refused as a phone number and "boss" as a type.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createInvitationByPhone("12345", "couple") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createInvitationByPhone("13912345678", "boss") } }
        // No recorded request proves that both checks run before the network.
        assertTrue(seen.isEmpty())
    }

    @Test
    fun confirmedUnpairPostsToTheActiveSpaceWithItsLifecycleEpoch() = runBlocking {
        // Seeds the test's mirror from the backend's own mirror, with the account id set to acc-1.
        mirror.save(backend.mirror.read().copy(accountId = "acc-1"))
        val viewModel = RelationshipBindingViewModel(repository(lifecycleContract = true))
        // Unpair takes three calls in this order: request, advance, then confirm. Only the last
        // one posts.
        viewModel.requestUnpairConfirmation()
        viewModel.advanceUnpairConfirmation()
        viewModel.confirmUnpairRelationship()

        val unpair = seen.first { it.path.endsWith("/unpair") }
        assertEquals("POST /mobile/v1/products/pelvania/relationships/spaces/s1/unpair", "${unpair.method} ${unpair.path}")
        // The lifecycle epoch travels as the header string "2".
        assertEquals("2", unpair.headers["x-pelvania-relationship-lifecycle-epoch"])
    }
}
