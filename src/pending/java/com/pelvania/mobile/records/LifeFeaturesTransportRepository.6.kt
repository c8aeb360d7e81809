package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID

// The caption update and the life screen reads (today's view and the date list) each run
// through the session refresh retry, with checks that the responses match the requested scope.
internal class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val getLifeScreenTodayCall: suspend (NativeAuthSessionSnapshot) -> String,
    private val listLifeScreenDatesCall: suspend (NativeAuthSessionSnapshot) -> String,
    private val listLifeScreenDatesForMonthCall: (
        (suspend (NativeAuthSessionSnapshot, String) -> String)?
    ) = null,
    private val canonicalUpdateCaptionCall: (
        (suspend (NativeAuthSessionSnapshot, String, String, String) -> String)?
    ) = null,
    private val canonicalMediaReadUrlFactory: (String) -> String,
) {

    suspend fun updateLifeCapsuleCaption(
        itemId: String,
        caption: String?,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeCapsuleClip {
        val normalizedItemId = itemId.trim()
        require(normalizedItemId.isNotEmpty()) { "同拍片段 ID is required." }
        // A missing caption call fails before any session is read or refreshed.
        val updateCall = canonicalUpdateCaptionCall
            ?: throw UnsupportedOperationException(
                "Canonical 同拍 caption operation is unavailable in this transport.",
            )
        // The key is made once, outside the retry block, so an attempt repeated after a session
        // refresh sends the same idempotency key as the first.
        val idempotencyKey = boundedCanonicalIdentifier(
            prefix = "caption",
            value = UUID.randomUUID().toString(),
        )
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating 同拍.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            val updateBody = buildCanonicalCaptionUpdateBody(
                itemId = normalizedItemId,
                caption = caption,
            )
            val payload = SimpleJsonObject.parse(
                updateCall(session, normalizedItemId, updateBody, idempotencyKey),
            )
            val clip = parseCanonicalSetlogClip(
                item = payload,
                spaceId = expectedScope?.spaceId ?: "canonical-life-capsule",
                accountId = session.accountId,
                index = 0,
                fallbackSourceTag = "self",
                canonicalOnly = canonicalProductionTransport,
            )
            // The response must echo the trimmed ID, so surrounding whitespace in itemId never
            // causes a mismatch.
            check(clip.id == normalizedItemId) {
                "Canonical 同拍 caption response item does not match the requested item."
            }
            // The request scope is checked again after the network call, before the response scope
            // is compared.
            requireLifeCapsuleRequestScope(session, expectedScope)
            requireLifeCapsuleResponseScope(clip.spaceId, expectedScope)
            clip
        }
    }

    suspend fun getLifeScreenToday(
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeScreenToday = withLifeSessionRefreshRetry(
        expectedScope = expectedScope,
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "Sign in before loading 瞬间.",
    ) { session ->
        requireLifeCapsuleRequestScope(session, expectedScope)
        val rawPayload = getLifeScreenTodayCall(session)
        val response = parseLifeScreenToday(
            rawJson = rawPayload,
            expectedScope = expectedScope,
            accountId = session.accountId,
            mediaReadUrlFactory = canonicalMediaReadUrlFactory,
            canonicalOnly = canonicalProductionTransport,
        )
        requireLifeCapsuleRequestScope(session, expectedScope)
        requireLifeScreenPayloadScope(response, expectedScope)
        response
    }

    suspend fun listLifeScreenDates(
        productMonth: String? = null,
        expectedScope: LifeCapsuleRequestScope? = null,
    ): LifeScreenDateList {
        val normalizedMonth = productMonth?.trim()?.takeIf { it.isNotEmpty() }
        val monthForRequest = if (normalizedMonth != null) {
            require(CANONICAL_MONTH_PATTERN.matches(normalizedMonth)) {
                "productMonth is invalid."
            }
            normalizedMonth
        } else {
            // The default month follows the Asia/Shanghai calendar as yyyy-MM, not the device
            // zone.
            YearMonth.now(ZoneId.of("Asia/Shanghai")).toString()
        }
        return withLifeSessionRefreshRetry(
            expectedScope = expectedScope,
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading 瞬间.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Canonical transport prefers the month-scoped call and falls back to the month-less
            // list when none was supplied. Other transports always use the month-less list, so
            // monthForRequest has no effect there.
            val rawPayload = if (canonicalProductionTransport) {
                listLifeScreenDatesForMonthCall?.invoke(session, monthForRequest)
                    ?: listLifeScreenDatesCall(session)
            } else {
                listLifeScreenDatesCall(session)
            }
            val response = parseLifeScreenDateList(
                rawJson = rawPayload,
                expectedScope = expectedScope,
                accountId = session.accountId,
                canonicalOnly = canonicalProductionTransport,
            )
            // The month is enforced only when the caller passed productMonth, and only on
            // canonical transport. A whitespace-only productMonth still triggers this check,
            // against the current Shanghai month.
            if (canonicalProductionTransport && productMonth != null) {
                check(response.month == monthForRequest) {
                    "Canonical Life Screen date index month does not match the requested month."
                }
            }
            requireLifeCapsuleRequestScope(session, expectedScope)
            requireLifeScreenResponseScope(response.spaceId, expectedScope)
            response
        }
    }
}
