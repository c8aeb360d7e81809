/*
 * Starts a together co-reading for a timeline card and runs the supplied refresh extension on the
 * Job that startTogether returns.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingSession
import kotlinx.coroutines.Job

internal class ChatScreenStartTogetherAction(
    private val refreshPairThreadAfterCoReadingMutation: Job.() -> Unit,
    private val card: ChatTimelineCard,
    private val coReadingViewModel: CoReadingViewModel,
    private val onStartTogetherCoReading: (String, NativeCoReadingSession) -> Unit,
    private val initiatingScopeKey: String
) : () -> Unit {
    override fun invoke() {
        val cardId = card.cardId
        // The card id is the draft id; once joined, ChatScreenStartTogetherSession passes the
        // session to onStartTogetherCoReading with the initiating scope key.
        coReadingViewModel.startTogether(
            draftId = cardId,
            onJoined = ChatScreenStartTogetherSession(
                onStartTogetherCoReading = onStartTogetherCoReading,
                initiatingScopeKey = initiatingScopeKey
            )
        ).refreshPairThreadAfterCoReadingMutation()
    }
}
