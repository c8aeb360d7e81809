/*
 * Checks that the contract view model loads home, solo templates and the card pack in that order,
 * then posts a claim for the single template. It also checks that duo calls fail before sending
 * anything when no relationship scope is present. The backend switches on the path without its
 * query and returns one solo one_off template. Every other path gets an empty duo task.
 * repository() builds a NativeAuthApiClient aimed at the backend and routes GET and POST the same
 * way the screen test does.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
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
class PelvaniaContractViewModelTest {
    private val backend = LoopbackBackend("acc-1") { request ->
        val path = request.path.substringBefore('?')
        when (path) {
            "/pelvania-contract/home" -> """{"tasks":[],"maxActiveSlots":5,"resultBatch":null,
                "cardPackSummary":{"uniqueCardCount":0,"acquisitionCount":0},"serverTime":"2026-01-01T00:00:00Z"}"""
            "/pelvania-contract/templates" -> """{"templates":[{"templateId":"t1","challengeTemplateId":"c1","familyId":"f1",
                "participantScope":"solo","taskKind":"one_off","difficulty":1,"title":"早睡","iconUrl":"https://example.com/i.png",
                "availability":"claimable","operationLabel":"claim","sortOrder":1}]}"""
            "/pelvania-contract/card-pack" -> """{"items":[],"availableRarities":[],"availableThemes":[]}"""
            else -> """{"task":null,"invitation":null}"""
        }
    }

    @After
    fun stop() = backend.close()

    /**
     * The repository is built without a relationshipMirrorReader. The duo test relies on that.
     */
    private fun repository(): PelvaniaContractRepository {
        val store = backend.sessionStore(RuntimeEnvironment.getApplication())
        val client = NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" })
        return PelvaniaContractRepository(
            currentSessionReader = store::read,
            sessionSaver = store::save,
            requestCall = { session, request ->
                if (request.method == "GET") client.getAuthorizedJson(session, request.path, request.headers)
                else client.postAuthorizedJson(session, request.path, request.body!!, request.headers)
            },
        )
    }

    @Test
    fun claimingASoloTemplateLoadsTheContractsThenPostsTheClaim() = runBlocking {
        val viewModel = PelvaniaContractViewModel(repository(), Dispatchers.Unconfined)
        // join waits for the whole load, since Unconfined runs it on this thread until it
        // suspends.
        viewModel.load(false, "acc-1", "我", "TA").join()
        // The solo template request carries participantScope=solo in its recorded path.
        assertEquals(listOf("/pelvania-contract/home", "/pelvania-contract/templates?participantScope=solo", "/pelvania-contract/card-pack"), backend.requests.map { it.path })
        val template = viewModel.state.value.snapshot.taskCatalog.single()
        // "solo" becomes SINGLE, and maxActiveSlots 5 becomes activeSlotLimit.
        assertEquals(PelvaniaContractParticipantMode.SINGLE to 5, template.participantMode to viewModel.state.value.snapshot.activeSlotLimit)

        viewModel.createTask(template).join()
        val claim = backend.requests.last()
        assertEquals("POST" to "/pelvania-contract/tasks", claim.method to claim.path)
        // The claim body names template t1 and is sent with an idempotency-key header.
        assertTrue(claim.body.contains("\"templateId\":\"t1\"") && claim.headers["idempotency-key"] != null)
        // commandInFlight must be back to false once the claim finishes.
        assertEquals("领取请求已发送" to false, viewModel.state.value.feedbackMessage to viewModel.state.value.commandInFlight)
    }

    @Test
    fun duoCallsStopBeforeAnyRequestWithoutARelationshipScope() {
        // Without a relationship scope, getDuoTask throws IllegalStateException, and the backend
        // records no request.
        assertThrows(IllegalStateException::class.java) { runBlocking { repository().getDuoTask("task-1") } }
        assertTrue(backend.requests.isEmpty())
    }
}
