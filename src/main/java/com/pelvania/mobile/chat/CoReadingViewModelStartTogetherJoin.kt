/*
 * Starts a together session for a draft through the repository, then clears several fields of the
 * view model's state and stamps it with the session's update time. The session is handed to the
 * caller only after the new state is in place.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingSession

internal suspend fun CoReadingViewModel.startTogetherJoin(
    normalizedDraftId: String,
    onJoined: (NativeCoReadingSession) -> Unit
) {
    // If this call throws, the state is not changed and onJoined is never called.
    val session = repository.startTogether(normalizedDraftId)
    val current = _state.value
    // The copy is positional. It keeps components 1, 2 and 6 to 10. It sets the 3rd and 11th to
    // false, sets the 4th, 5th, 12th and 13th to null, and sets the 14th to session.updatedAt.
    _state.value = current.copy(
        current.component1(),
        current.component2(),
        false,
        null,
        null,
        current.component6(),
        current.component7(),
        current.component8(),
        current.component9(),
        current.component10(),
        false,
        null,
        null,
        session.updatedAt
    )
    onJoined(session)
}
