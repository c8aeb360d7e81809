package com.pelvania.mobile.chat

/** Clears the mediator fields of the skill state; the leading five fields are kept. */
internal data object ChatViewModelClearMediatorProjection : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val skillState = latestState.skillState
        // Positional copy: fields six to ten become null and the eleventh false; reordering the
        // properties would change which fields are cleared.
        val publishedState = skillState.copy(
            skillState.component1(),
            skillState.component2(),
            skillState.component3(),
            skillState.component4(),
            skillState.component5(),
            null,
            null,
            null,
            null,
            null,
            false,
        )
        return latestState.copy(skillState = publishedState)
    }
}
