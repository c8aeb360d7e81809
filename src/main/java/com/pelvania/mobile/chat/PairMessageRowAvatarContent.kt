/*
 * Draws the avatar frame by passing the presentation's label and avatar URL to BubbleAvatar, with
 * its flag fixed at true.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.AvatarFrameContent(
    avatarPresentation: PairAvatarPresentation,
) {
    BubbleAvatar(avatarPresentation.label, true, avatarPresentation.avatarUrl)
}
