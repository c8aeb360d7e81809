package com.pelvania.mobile.records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage

@Composable
private fun AvatarMonogram(
    name: String,
    avatarUrl: String?,
    avatarResId: Int? = null,
    size: Dp,
    accent: Color,
    useAccentForFallbackText: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val activeSurface = LocalMobileSurfaceActive.current
    val foreground = if (useAccentForFallbackText) accent else PairWorldPalette.ink
    val avatarImage = rememberRemoteAvatarImage(avatarUrl)
    Box(
        modifier =
            modifier
                .size(size)
                .clip(CircleShape)
                .background(PairWorldPalette.surfaceMuted)
                .border(ListenBondStroke.hairline, PairWorldPalette.dividerLight, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The drawable is used only while the surface is active. When it is inactive, the network
        // image is also null, so the monogram text shows.
        if (avatarResId != null && activeSurface) {
            AsyncImage(
                model = avatarResId,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (avatarImage.value != null) {
            Image(
                bitmap = avatarImage.value!!,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Text(
                text = name.trim().take(if (name.trim().length > 2) 1 else name.trim().length).ifBlank { "我" },
                color = foreground,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

fun resolveWorldEntryAvatarUrl(
    actor: WorldActor,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?,
): String? =
    when (actor) {
        // Whitespace-only URLs become null, so the caller falls back to the monogram.
        WorldActor.ME -> currentProfileAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        WorldActor.PARTNER -> partnerProfileAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        // The AI actor has no URL; its avatar comes from the drawable instead.
        WorldActor.AI -> null
    }

@androidx.annotation.DrawableRes
fun resolveWorldEntryAvatarResId(actor: WorldActor): Int? =
    when (actor) {
        WorldActor.AI -> R.drawable.world_feed_ai_avatar
        WorldActor.ME, WorldActor.PARTNER -> null
    }

/**
 * An inactive surface passes a null URL, so no remote avatar is fetched. Decoding is capped at a
 * 512 edge because avatars are small.
 */
@Composable
private fun rememberRemoteAvatarImage(avatarUrl: String?): State<ImageBitmap?> =
    rememberNetworkAvatarImage(if (LocalMobileSurfaceActive.current) avatarUrl else null, maxDecodeEdge = 512)

/**
 * Headers decode up to a 1600 edge, larger than avatars.
 */
@Composable
private fun rememberRemoteHeaderImage(headerUrl: String?): State<ImageBitmap?> =
    rememberNetworkAvatarImage(if (LocalMobileSurfaceActive.current) headerUrl else null, maxDecodeEdge = 1600)

@Composable
private fun rememberLocalHeaderImage(localFilePath: String?): androidx.compose.runtime.State<ImageBitmap?> {
    val activeSurface = LocalMobileSurfaceActive.current
    // The state restarts when the path or the surface state changes. It stays null until loading
    // finishes.
    return produceState<ImageBitmap?>(initialValue = null, localFilePath, activeSurface) {
        value =
            if (!activeSurface) {
                null
            } else {
                localFilePath?.trim()?.takeIf { it.isNotEmpty() }?.let { loadLocalHeaderImage(it) }
            }
    }
}
