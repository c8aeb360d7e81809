/*
 * Sends a card refresh that asks for content not already seen. It passes the current card id,
 * revision and idempotency key unchanged to the supplied refresh call.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCard
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse

// extracted from CoReadingRepository
private suspend fun refreshCardRequest(
        refreshCard: suspend (
            NativeAuthSessionSnapshot,
            String,
            List<String>,
            Int,
            String,
        ) -> NativeCoReadingCanonicalCardMutationResponse,
        snapshot: NativeAuthSessionSnapshot,
        currentCard: NativeCoReadingCanonicalCard,
        cached: CoReadingRepository.CachedSession,
        idempotencyKey: String,
    ): NativeCoReadingCanonicalCardMutationResponse {
        val currentPoemId = currentCard.id
        // Nulls are dropped, so a cached session without content still excludes its presentation
        // poem id.
        val currentPoemIdsToExclude = listOfNotNull(cached.content?.id, cached.presentationSession.poemId)
        // The card's exclusions come first, then blanks are removed and duplicates collapsed. For
        // example, ["p1", " "] plus ["p2", "p2"] gives ["p1", "p2"].
        val excludeContentIds = (
            currentCard.excludeContentIds +
                currentPoemIdsToExclude
            )
            .filter { value -> value.isNotBlank() }
            .distinct()
        return refreshCard(
            snapshot,
            currentPoemId,
            excludeContentIds,
            currentCard.revision,
            idempotencyKey,
        )
    }
