package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondColors

private val CoReadingModernAvatarSize = 40.dp

private val CoReadingModernAvatarOverlap = 4.dp

@Composable
private fun CoReadingModernParticipantStack(
    record: CoReadingRecord,
    viewerAccountId: String,
) {
    // Placeholder participants are shown when none can be resolved for the record.
    val participants = resolveCoReadingDetailParticipants(record, viewerAccountId).ifEmpty {
        when (record.category) {
            CoReadingRecordCategory.TOGETHER_READ -> listOf(
                CoReadingRecordParticipant("self", "我", null),
                CoReadingRecordParticipant("partner", "伙伴", null),
            )

            CoReadingRecordCategory.SELF_READ -> listOf(
                CoReadingRecordParticipant("self", "我", null),
            )

            else -> listOf(
                CoReadingRecordParticipant("reader", "共读", null),
            )
        }
    }.take(2)
    // Avatars overlap slightly; each one is shifted right by this stride.
    val stride = CoReadingModernAvatarSize - CoReadingModernAvatarOverlap
    // Width fits at most two avatars, since the list is capped at two. With two it is 36dp + 40dp
    // = 76dp; with one it is 40dp.
    val totalWidth =
        (if (participants.size > 1) stride else 0.dp) + CoReadingModernAvatarSize

    Box(
        modifier = Modifier
            .width(totalWidth)
            .height(CoReadingModernAvatarSize),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each later avatar is offset a further 36dp right and gets a higher zIndex, so it draws
        // over the one before it.
        participants.forEachIndexed { index, participant ->
            CoReadingModernParticipantAvatar(
                participant = participant,
                modifier = Modifier
                    .offset(x = stride * index.toFloat())
                    .size(CoReadingModernAvatarSize)
                    .zIndex(index.toFloat()),
            )
        }
    }
}

@Composable
private fun CoReadingModernParticipantAvatar(
    participant: CoReadingRecordParticipant,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    val surfaceActive = LocalMobileSurfaceActive.current
    // The border uses the page background colour, so overlapping avatars look separated by a gap
    // ring. The clip keeps cropped images inside the circle.
    Surface(
        modifier = modifier
            .clip(CircleShape)
            .border(width = 2.dp, color = colors.backgroundPage, shape = CircleShape)
            .semantics {
                // The whole avatar carries this description, so the image and icon inside pass
                // null to avoid announcing it twice.
                contentDescription = "${participant.displayName}，共读参与者"
            },
        shape = CircleShape,
        color = colors.accentSoft,
    ) {
        // Remote avatars are only loaded while the mobile surface is active.
        val avatarUrl = participant.avatarUrl.takeIf { surfaceActive && !it.isNullOrBlank() }
        // A null or blank URL, or an inactive surface, falls back to the initial or icon.
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Trimming keeps leading whitespace from producing a blank initial.
                val initial = participant.displayName.trim().take(1)
                if (initial.isNotEmpty()) {
                    Text(
                        text = initial,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    // A name that is empty or all whitespace shows the generic person icon.
                    Icon(
                        imageVector = Icons.Rounded.Person,
                        contentDescription = null,
                        tint = colors.textSecondary,
                    )
                }
            }
        }
    }
}
