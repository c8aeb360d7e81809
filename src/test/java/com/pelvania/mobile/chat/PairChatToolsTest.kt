/*
 * Runs the chat tool repositories against a LoopbackBackend. Each repository is wired to the app's
 * own request helpers, so the assertions see real paths, bodies and headers. skills builds
 * PairChatSkillRepository for cooldown and busy calls. pelvania builds PairChatPelvaniaRepository
 * for mediator commands, topic cards, quizzes and decision wheels. The tone and interaction tests
 * build their repositories inline. Every helper is given backend.mirror and the same session, and
 * hasSpaceHeaders checks the space and epoch headers they add. The last test needs no server: it
 * runs the draft jar on SharedPreferences with a clock the test can move.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pair chat tools: each call goes through the app's own request helpers to a loopback server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PairChatToolsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and an empty
     * request log.
     */
    private val backend = LoopbackBackend()
    private val api = backend.apiClient
    private val mirror = backend.mirror
    /**
     * Header names are matched in lower case because the recorded requests store them that way, as
     * the idempotency-key lookups below show.
     */
    private val spaceHeaders = mapOf("x-pelvania-relationship-space-id" to "s1", "x-pelvania-relationship-lifecycle-epoch" to "2")

    @After fun close() = backend.close()

    /**
     * Holds only if both space headers match exactly and the bearer token is "tok", the token of
     * backend.session.
     */
    private fun LoopbackBackend.Request.hasSpaceHeaders() =
        spaceHeaders.all { (key, value) -> headers[key] == value } && headers["authorization"] == "Bearer tok"

    /**
     * Space s1, thread t1 and idempotency key k1 are fixed, so the tests can check these exact
     * values. The busy-status lambda passes the session, space and key on to postBusySetStatus.
     */
    private fun skills() = PairChatSkillRepository(
        currentSessionReader = { backend.session },
        currentSpaceIdReader = { "s1" },
        currentThreadIdReader = { "t1" },
        idempotencyKeyFactory = { "k1" },
        getBusyStatusJson = GetBusyStatusJsonCall(api, mirror)::invoke,
        createBusyStatusCanonicalJson = { session, spaceId, key -> postBusySetStatus(api, mirror, session, spaceId, key) },
        getMediatorSessionDetailJson = GetMediatorSessionDetailJsonCall(api, mirror)::invoke,
        createCooldownProposalJson = CreateCooldownProposalJsonCall(api, mirror)::invoke,
    )

    /**
     * Request ids run r1, r2 and so on. The default argument is evaluated again on each call, so
     * every pelvania() starts at r1, while one repository used for several calls moves on through
     * the ids.
     */
    private fun pelvania(ids: Iterator<String> = generateSequence(1) { it + 1 }.map { "r$it" }.iterator()) =
        PairChatPelvaniaRepository(
            currentSessionReader = { backend.session },
            currentSpaceIdReader = { "s1" },
            requestIdFactory = { ids.next() },
            postCanonicalTextMessageWithHeadersJson = postTextMessageWithHeaders(api, mirror),
            postNativeToolJson = postAuthorizedJsonWithHeaders(api, mirror),
            getNativeToolJson = getAuthorizedJson(api, mirror),
        )

    @Test
    fun coolDownProposalIsPostedAndTheMediatorIsReloaded() = runBlocking<Unit> {
        // POST answers the proposal; any GET returns the mediator session, and its activeCooldown
        // is what locks the chat.
        backend.respond = { request ->
            if (request.method == "POST") """{"proposal":{"proposalId":"p1","status":"pending"}}"""
            else """{"sessionId":"m1","status":"active","activeCooldown":{"cooldownSessionId":"c1","durationMinutes":10,""" +
                """"status":"active","plannedEndAt":"2026-01-01T00:10:00Z"}}"""
        }
        // Proposing takes two requests in a row: the proposal POST, then a GET that reloads the
        // mediator. The projection is built from both.
        val projection = skills().proposeCooldown(10)
        val (post, get) = backend.requests
        assertEquals("/message-threads/t1/mediator/cooldown-proposals", post.path)
        // The body is compared as an exact string, so key order matters: source before
        // durationMinutes.
        assertEquals("""{"source":"person_requested","durationMinutes":10}""", post.body)
        assertTrue(post.hasSpaceHeaders())
        assertEquals("GET /message-threads/t1/mediator", "${get.method} ${get.path}")
        assertEquals("p1", projection.cooldownProposal?.proposalId)
        assertTrue(pairChatSkillUiStateOf(projection).isChatLocked)
        // Only five or ten minutes may be proposed, checked before any request.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { skills().proposeCooldown(7) } }
        assertEquals(2, backend.requests.size)
    }

    @Test
    fun busyToggleStartsABusyStatusWithAnIdempotencyKey() = runBlocking<Unit> {
        backend.respond = {
            """{"spaceId":"s1","ownBusyStatus":{"busyStatusId":"b1","ownerAccountId":"me","status":"busy"}}"""
        }
        // With null passed in, the toggle posts a new busy status and returns the ownBusyStatus
        // from the reply.
        val status = skills().toggleOwnBusy(null)
        val post = backend.requests.single()
        assertEquals("POST /busy-status", "${post.method} ${post.path}")
        // The key is k1 from idempotencyKeyFactory.
        assertEquals("k1", post.headers["idempotency-key"])
        assertTrue(post.hasSpaceHeaders())
        assertEquals("b1", status?.busyStatusId)
    }

    @Test
    fun mediatorCommandOpensASessionSeenByBoth() = runBlocking<Unit> {
        backend.respond = { """{"session":{"status":"active"},"message":{"id":"pm1","threadId":"t1","text":"hi both"}}""" }
        // MEDIATE posts to the thread's mediator-sessions path and uses the first request id as
        // its idempotency key.
        val card = pelvania().runPrivateCommand(PairChatPelvaniaCommand.MEDIATE, "t1")
        val post = backend.requests.single()
        assertEquals("POST /message-threads/t1/mediator-sessions", "${post.method} ${post.path}")
        assertEquals("r1", post.headers["idempotency-key"])
        // The card is built from the reply's message: its visibility is pair_visible and its body
        // is the message text.
        assertEquals("pair_visible", card.visibility)
        assertEquals("hi both", card.body)
    }

    @Test
    fun todayTopicCardIsCreatedForTheThread() = runBlocking<Unit> {
        backend.respond = {
            """{"card":{"cardId":"tc1","spaceId":"s1","threadId":"t1","messageId":"m1","title":"今日话题",""" +
                """"lifecycleStatus":"active","contentAvailability":"available","createdByAccountId":"me",""" +
                """"createdAt":"x","originalAppendSequence":1,"lastActivityAt":"x","lastActivityActorAccountId":"me",""" +
                """"activitySequence":1,"stateVersion":1,"replacementCount":0,"replacementsRemaining":5,""" +
                """"allowedActions":["replace"],"revision":{"revisionId":"rv1","revisionNumber":1,"questionId":"q1",""" +
                """"question":"Best trip?","committedAt":"x","committedByAccountId":"me"}}}"""
        }
        // " t1 " is trimmed before it is sent, as the body check shows.
        val card = pelvania().createTodayTopicCard(" t1 ")
        val post = backend.requests.single()
        assertEquals("POST /topic-cards", "${post.method} ${post.path}")
        assertEquals("""{"threadId":"t1"}""", post.body)
        assertEquals("Best trip?", card.question)
    }

    @Test
    fun tacitQuizIsCreatedThenAnswered() = runBlocking<Unit> {
        // A path ending in /answers gets an answered session: status answering, one answer, and no
        // answer action left. Any other path gets a fresh pending session that still allows
        // answer.
        backend.respond = { request ->
            val answered = request.path.endsWith("/answers")
            """{"quiz":{"session":{"quizSessionId":"qs1","spaceId":"s1","threadId":"t1","messageId":"m1","chainId":"ch1",""" +
                """"chainPosition":1,"status":"${if (answered) "answering" else "pending"}","contentAvailability":"available",""" +
                """"answerCount":${if (answered) 1 else 0},"createdByAccountId":"me","originalAppendSequence":1,""" +
                """"expiresAt":"x","lastActivityAt":"x","lastActivityActorAccountId":"me","activitySequence":1,""" +
                """"stateVersion":1,"createdAt":"x","question":{"questionId":"q1","questionVersion":1,""" +
                """"questionType":"same_choice","prompt":"Tea or coffee?","sensitivity":"S0",""" +
                """"options":[{"optionId":"o1","text":"Tea"},{"optionId":"o2","text":"Coffee"}]}},""" +
                """"actorRole":"self","allowedActions":[${if (answered) "" else "\"answer\""}],"partnerAnswered":false}}"""
        }
        val repository = pelvania()
        val created = repository.createTacitQuizSession("t1", clientMessageId = "c1")
        // canAnswer is true here because allowedActions contains "answer".
        assertTrue(created.canAnswer)
        val answered = repository.submitTacitQuizAnswer(created.session.quizSessionId, selectedOptionId = "o2")
        val (create, answer) = backend.requests
        // The clientMessageId c1 is also sent as the idempotency key of the create request.
        assertEquals("POST /tacit-quiz/sessions c1", "${create.method} ${create.path} ${create.headers["idempotency-key"]}")
        assertEquals("/tacit-quiz/sessions/qs1/answers", answer.path)
        assertEquals("""{"selectedOptionId":"o2"}""", answer.body)
        assertEquals(1, answered.session.answerCount)
        // One answer exactly: an option and a text together are refused.
        assertThrows(IllegalArgumentException::class.java) {
            // An option and a free text together are refused, because an answer must give exactly
            // one of the two.
            runBlocking { repository.submitTacitQuizAnswer("qs1", "o1", "tea") }
        }
    }

    @Test
    fun decisionWheelIsSpunByTheServer() = runBlocking<Unit> {
        backend.respond = {
            """{"spaceId":"s1","threadId":"t1","messageId":"m9","clientMessageId":"w1","senderAccountId":"me",""" +
                """"kind":"decision-wheel-card","result":{"selectedAccountId":"peer","generatedAt":"x",""" +
                """"randomMethod":"server_random"},"animation":{"kind":"decision-wheel","playback":"live_insert_only"},""" +
                """"recallAllowed":false,"createdAt":"x"}"""
        }
        // The spaceId in the body comes from currentSpaceIdReader. w1 is used both as the
        // idempotency key and as the clientMessageId in the body.
        val message = pelvania().sendDecisionWheel(clientMessageId = "w1")
        val post = backend.requests.single()
        assertEquals("POST /decision-wheels w1", "${post.method} ${post.path} ${post.headers["idempotency-key"]}")
        assertEquals("""{"spaceId":"s1","clientMessageId":"w1"}""", post.body)
        assertEquals("peer", message.result.selectedAccountId)
    }

    @Test
    fun toneCheckCreatesASendIntentAndSendsTheOriginal() = runBlocking<Unit> {
        // The send-original path returns status ready; any other path returns soft_hold with the
        // advisory "softer?".
        backend.respond = { request ->
            val status = if (request.path.endsWith("send-original")) "ready" else "soft_hold"
            """{"intent":{"intentId":"i1","threadId":"t1","status":"$status","allowedActions":["send_original","rewrite"],""" +
                """"material":{"original":{"kind":"text","text":"you never listen"}}},"toneAdvisory":{"message":"softer?"}}"""
        }
        // The authority headers read from backend.mirror are merged first, then the call's own
        // headers, so an Idempotency-Key passed in is added to them.
        val repository = TonePreSendRepository(
            currentSessionReader = { backend.session },
            idempotencyKeyFactory = { "tk" },
            postToneJson = { session, path, body, headers ->
                api.postAuthorizedJson(session, path, body, mirror.read().requireRelationshipAuthorityHeaders() + headers)
            },
        )
        // The text is trimmed before posting, and the soft_hold reply still carries the original
        // text and the advisory.
        val held = repository.createSendIntent("t1", " you never listen ")
        assertEquals("soft_hold", held.intent.status)
        assertEquals("softer?", held.toneAdvisory?.message)
        assertEquals("you never listen", held.intent.material?.original?.text)
        assertEquals("ready", repository.sendOriginal("i1").intent.status)
        val (create, send) = backend.requests
        assertEquals("/tone-send-intents", create.path)
        assertEquals("""{"threadId":"t1","text":"you never listen"}""", create.body)
        assertEquals("tk", create.headers["idempotency-key"])
        assertEquals("/tone-send-intents/i1/send-original", send.path)
        // A blank text is refused before any request, so only the two requests above are recorded.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.createSendIntent("t1", "  ") } }
    }

    @Test
    fun hugInteractionIsPostedToThePairSpace() = runBlocking<Unit> {
        backend.respond = {
            """{"interactionId":"x1","spaceId":"s1","kind":"hug","route":"chat","expiresAt":"x","acceptedAt":"x",""" +
                """"createdMessage":{"id":"m7","threadId":"t1","kind":"emotion-ping","text":"hug"}}"""
        }
        val repository = PairChatInteractionRepository(
            currentSessionReader = { backend.session },
            currentSpaceIdReader = { "s1" },
            acceptInteractionCall = { session, spaceId, kind, negative, sentFrom, payload, threadId, key ->
                parseInteractionReceipt(
                    api.postAuthorizedJson(
                        session, "/interactions", buildSendInteractionBody(spaceId, kind, negative, sentFrom, payload, threadId),
                        mapOf("Idempotency-Key" to key!!),
                    ),
                )
            },
        )
        // The caller's key h1 is used as the idempotency key.
        val receipt = repository.sendInteraction(PairChatInteractionType.HUG, PairChatInteractionSource.AVATAR_SINGLE_TAP, threadId = "t1", idempotencyKey = "h1")
        val post = backend.requests.single()
        assertEquals("/interactions h1", "${post.path} ${post.headers["idempotency-key"]}")
        // For HUG, negative is false; AVATAR_SINGLE_TAP is written into payload as
        // avatar_single_tap, and sentFrom is app-chat.
        assertEquals(
            """{"spaceId":"s1","kind":"hug","negative":false,"sentFrom":"app-chat","payload":{"source":"avatar_single_tap"},"threadId":"t1"}""",
            post.body,
        )
        // The createdMessage is parsed from the reply's id m7 into messageId.
        assertEquals("m7", receipt.createdMessage?.messageId)
    }

    @Test
    fun draftJarKeepsDraftsPerThreadUntilUsedOrADayOld() {
        val prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("jar", android.content.Context.MODE_PRIVATE)
        // Entries are stored in the test's own "jar" preferences; the jar reads and writes them
        // through the store's read and save.
        val store = PairChatDraftJarStore(prefs)
        var now = 1_000L
        // now is read through the clock, so moving the variable ages every stored draft without
        // waiting.
        val jar = PairChatDraftJarRepository(scopedReadEntries = store::read, scopedSaveEntries = store::save, requireScope = true, clock = { now })
        val thread = PairChatDraftJarScope("me", "s1", "t1")
        // The text is trimmed when stashed, and the entry belongs only to thread t1.
        jar.stash("  later, love ", thread)
        assertEquals(listOf("later, love"), jar.readEntries(thread).map { it.text })
        assertTrue(jar.readEntries(PairChatDraftJarScope("me", "s1", "t2")).isEmpty())
        // Without a scope nothing is read or written.
        assertTrue(jar.readEntries(null).isEmpty())
        // Consuming returns the entry that was used along with the entries left, which is now an
        // empty list.
        val used = jar.consume(jar.readEntries(thread).single().id, thread)
        assertEquals("later, love", used.entry?.text)
        assertTrue(used.entries.isEmpty())
        jar.stash("old one", thread)
        // The second draft was stashed at 1000 ms and now is 1000 ms plus RETENTION_MS, so its age
        // equals the retention time exactly and it is already dropped.
        now += PairChatDraftJarRepository.RETENTION_MS
        assertTrue(jar.readEntries(thread).isEmpty())
    }
}
