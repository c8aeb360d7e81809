/*
 * Builds Coil requests that load a drawable resource as a square bitmap of a given pixel size,
 * with crossfade turned off. The composable version remembers its request for the screen, and the
 * suspend version runs the same kind of request early through the app's shared loader.
 */
package com.pelvania.mobile.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil.Coil
import coil.request.ImageRequest

@Composable
internal fun rememberMobileResourceImageRequest(resourceId: Int, size: Dp): ImageRequest {
    val context = LocalContext.current.applicationContext
    val density = LocalDensity.current
    // Converts dp to whole pixels with a floor of 1, so 24.dp at density 2.0 gives 48, and 0.dp
    // still gives 1.
    val targetSizePx = with(density) { size.roundToPx() }.coerceAtLeast(1)
    // The key is the pixel size rather than the Dp, so a density change rebuilds the request.
    return remember(resourceId, targetSizePx) {
        ImageRequest.Builder(context)
            .data(resourceId)
            .size(targetSizePx, targetSizePx)
            .crossfade(false)
            .build()
    }
}

internal suspend fun preloadMobileResourceImage(context: Context, resourceId: Int, targetSizePx: Int) {
    Coil.imageLoader(context).execute(
        ImageRequest.Builder(context)
            .data(resourceId)
            .size(targetSizePx.coerceAtLeast(1), targetSizePx.coerceAtLeast(1))
            .crossfade(false)
            .build(),
    )
}
