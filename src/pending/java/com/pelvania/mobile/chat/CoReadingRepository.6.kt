package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.nativeSessionScope
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.round

class CoReadingRepository(
    internal val getSessionContentCall: suspend (
        session: NativeAuthSessionSnapshot,
        coReadingId: String
    ) -> NativeCoReadingCanonicalSessionContentResponse,
    private val refreshCardCanonicalCall: (suspend (
        session: NativeAuthSessionSnapshot,
        coReadingId: String,
        excludeContentIds: List<String>,
        expectedRevision: Int,
        idempotencyKey: String
    ) -> NativeCoReadingCanonicalCardMutationResponse)?,
    private val syncControlCanonicalCall: (suspend (
        session: NativeAuthSessionSnapshot,
        coReadingId: String,
        action: String,
        eventId: String,
        lineIndex: Int?,
        speed: Double?,
        revision: Int?,
        actorConnectionId: String?
    ) -> NativeCoReadingCanonicalSessionMutationResponse)?
) {
    private val sessionCache = ConcurrentHashMap<ScopedSessionCacheKey, CachedSession>()

    suspend fun setScrollSpeed(coReadingSessionId: String, speed: Double): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        // Accepts only 0.5 to 1.5 in 0.1 steps, allowing a 1e-6 error for floating-point drift,
        // then rounds to one decimal. For example, 0.7000000001 becomes 0.7, while 1.25 is
        // rejected.
        val normalizedSpeed = speed.takeIf { value ->
            value in 0.5..1.5 && abs((value * 10) - round(value * 10)) < 0.000001
        }?.let { value -> round(value * 10) / 10.0 }
            ?: throw IllegalArgumentException("speed must be between 0.5 and 1.5 in 0.1 steps")

        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // Speed sync is limited to the two-person mode. Other modes fail here, before the
            // server is called.
            check(isTogetherCoReadingSessionMode(cachedSession.presentationSession.mode)) {
                "共读倍速同步仅适用于双人共读。"
            }
            checkNotNull(syncControlCanonicalCall) { "当前服务端尚未提供共读倍速同步契约。" }

            val response = invokeSyncControl(
                snapshot = snapshot,
                session = cachedSession,
                action = "set_scroll_speed",
                speed = normalizedSpeed
            )
            // Cached content is reused, and it is fetched from the server only when the cache has
            // none.
            val content = cachedSession.content ?: getSessionContentCall(snapshot, sessionId).content
            mapCanonicalSession(
                canonicalSession = response.session,
                content = content,
                currentSession = cachedSession.presentationSession
            ).also { updated ->
                rememberSession(
                    session = snapshot,
                    presentationSession = updated,
                    canonicalSession = response.session,
                    content = content
                )
            }
        }
    }

    suspend fun switchContent(coReadingSessionId: String): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            val mode = canonicalCoReadingSessionMode(cachedSession.presentationSession.mode)
            check(mode != CoReadingSessionCategory.UNKNOWN.rawValue) {
                "更换共读内容需要先返回选文卡并刷新内容。"
            }
            // The state is trimmed and lowercased before the lookup. A missing card or state is
            // not in the set, so this check fails before the checkNotNull below.
            check(cachedSession.canonicalCard?.state?.trim()?.lowercase() in CANONICAL_REFRESHABLE_CARD_STATES) {
                "当前共读状态暂不能更换内容，请返回选文卡或保持双方在线后重试。"
            }
            val refreshCard = checkNotNull(refreshCardCanonicalCall) {
                "当前服务端尚未提供双人共读换文契约。"
            }
            val currentCard = checkNotNull(cachedSession.canonicalCard) { "当前共读选文卡已失效，请返回聊天后重新发起共读。" }
            // The identity joins account, card id, revision and the exclusion ids (blanks dropped,
            // duplicates removed). A new revision or a different exclusion set gives a different
            // identity.
            val identity = listOf(
                snapshot.accountId,
                currentCard.id,
                currentCard.revision.toString(),
                (currentCard.excludeContentIds + listOfNotNull(
                    cachedSession.content?.id,
                    cachedSession.presentationSession.poemId
                )).filter { it.isNotBlank() }.distinct().joinToString(",")
            ).joinToString("|")
            val response = withStableCoReadingIdempotencyKey(
                operation = "refresh-card",
                identity = identity,
                idempotencyKeyFactory = { "Refresh-${UUID.randomUUID()}" }
            ) { idempotencyKey ->
                refreshCard(
                    snapshot,
                    currentCard.id,
                    currentCard.excludeContentIds + listOfNotNull(
                        cachedSession.content?.id,
                        cachedSession.presentationSession.poemId
                    ),
                    currentCard.revision,
                    idempotencyKey
                )
            }
            val card = response.card
            // The new session is keyed by the card id from the response, which can differ from
            // sessionId. The current mode and space carry over.
            val refreshed = startCanonicalSession(
                coReadingSessionId = card.id,
                mode = mode,
                spaceId = cachedSession.presentationSession.spaceId,
                stableKey = nativeSessionScope(snapshot).stableKey
            )
            // Reads the cache entry that startCanonicalSession may have written for the new id.
            // The card from the refresh response is the fallback when that entry has no card.
            val refreshedCached = sessionCache[sessionCacheKey(snapshot, refreshed.id)]
            rememberSession(
                session = snapshot,
                presentationSession = refreshed,
                canonicalSession = refreshedCached?.canonicalSession,
                content = refreshedCached?.content,
                canonicalCard = refreshedCached?.canonicalCard ?: card
            )
            refreshed
        }
    }

    suspend fun sentSession(coReadingSessionId: String, lineIndex: Int): NativeCoReadingSession {
        // Rejects a negative index before any call is made.
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        return syncPassiveControlSession(
            coReadingSessionId = coReadingSessionId,
            action = "sent",
            lineIndex = lineIndex
        )
    }

    companion object {
        private val CANONICAL_REFRESHABLE_CARD_STATES: Set<String>
    }
}
