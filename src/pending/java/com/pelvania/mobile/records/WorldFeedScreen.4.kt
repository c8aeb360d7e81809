package com.pelvania.mobile.records

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

// Shows the remote avatar once it has loaded, otherwise a monogram of the display name.
@Composable
private fun HeaderProfileAvatar(
    displayName: String,
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Delegated state, so the header recomposes when the image arrives. Until then the monogram is
    // drawn in its place.
    val avatar by rememberRemoteAvatarImage(avatarUrl)
    if (avatar != null) {
        Box(modifier.size(size).clip(CircleShape)) {
            // A delegated property is not smart-cast after the null check, hence the !!. The null
            // content description keeps the picture out of accessibility.
            Image(avatar!!, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    } else {
        // Same size and caller modifier as the image branch, so the header keeps its layout when
        // the avatar replaces the monogram.
        AvatarMonogram(
            displayName,
            null,
            size = size,
            color = PairWorldPalette.accent,
            modifier = modifier,
        )
    }
}

@Composable
private fun HeaderChromeButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    Surface(
        modifier = Modifier
            .size(38.dp)
            .listenBondPressable(feedback = ListenBondInteractionFeedback.Subtle, onClick = onClick),
        shape = CircleShape,
        color = listenBondOnMediaControlSurface(colors),
        border = androidx.compose.foundation.BorderStroke(
            ListenBondStroke.hairline,
            listenBondOnMediaControlBorder(colors),
        ),
    ) {
        // Centres the caller's icon inside the fixed 38.dp circle.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { icon() }
    }
}
