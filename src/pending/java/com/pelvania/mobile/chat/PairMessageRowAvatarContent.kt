package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

private class PairMessageRowAvatarContent(
    private val avatarPresentation: PairAvatarPresentation
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // The second argument is always true for every avatar drawn here.
        BubbleAvatar(avatarPresentation.label, true, avatarPresentation.avatarUrl)
    }
}
