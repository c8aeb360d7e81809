package com.pelvania.mobile.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.home.homeVisualPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun MobileShellScenePreviewFrame(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = ListenBondSpacing.pageHorizontal),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(136.dp),
            shape = ListenBondShapes.corner28,
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {}
        repeat(2) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                shape = ListenBondShapes.corner24,
                color = MaterialTheme.colorScheme.surfaceContainer
            ) {}
        }
    }
}

@Composable
private fun MobileShellHomeBackground(colors: ListenBondColors, allowBitmapWork: Boolean) {
    val palette = homeVisualPalette(colors)
    // The filter is rebuilt only when the scrim colour changes.
    val imageFilter = remember(palette.backgroundScrimBottom) {
        ColorFilter.tint(palette.backgroundScrimBottom, BlendMode.SrcAtop)
    }
    val heroBackground = rememberMobileShellHomeBackgroundImage(
        resId = palette.backgroundResId,
        darkTheme = colors.isDark,
        allowBitmapWork = allowBitmapWork
    )
    // With no image, this shows the scrim composited over the fallback colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                palette.backgroundScrimBottom.compositeOver(palette.backgroundFallback)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The image is null while loading, after a failed decode, or when bitmap work is off and
        // nothing is cached. The plain background then shows alone.
        heroBackground?.let { image ->
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                colorFilter = imageFilter
            )
        }
    }
}

@Composable
private fun rememberMobileShellHomeBackgroundImage(
    resId: Int,
    darkTheme: Boolean,
    allowBitmapWork: Boolean
): ImageBitmap? {
    // The application context is used so the decode never holds onto an Activity context.
    val appContext = LocalContext.current.applicationContext
    val initialImage = if (darkTheme) {
        MobileShellHomeBackgroundImageCache.dark
    } else {
        MobileShellHomeBackgroundImageCache.light
    }
    // State is re-created when resId or the theme changes, starting from whatever that theme's
    // cache slot holds at that moment.
    val loadedImage = remember(resId, darkTheme) { mutableStateOf(initialImage) }

    // Without bitmap work only an already cached image is shown.
    if (!allowBitmapWork) return initialImage

    LaunchedEffect(resId, darkTheme, allowBitmapWork) {
        // The cache is read again here because another composition may have filled it after
        // initialImage was read.
        val cachedImage = if (darkTheme) {
            MobileShellHomeBackgroundImageCache.dark
        } else {
            MobileShellHomeBackgroundImageCache.light
        }
        if (cachedImage != null) {
            loadedImage.value = cachedImage
            return@LaunchedEffect
        }

        // Decoding runs on the IO dispatcher so the main thread never waits on it. A null result
        // leaves the current image in place.
        val decodedImage = withContext(Dispatchers.IO) {
            decodeMobileShellHomeBackgroundImage(appContext, resId)
        }
        if (decodedImage != null) {
            // The cache holds one image per theme, not per resId.
            if (darkTheme) {
                MobileShellHomeBackgroundImageCache.dark = decodedImage
            } else {
                MobileShellHomeBackgroundImageCache.light = decodedImage
            }
            loadedImage.value = decodedImage
        }
    }
    return loadedImage.value
}

fun shouldLoadMobileShellHomeBackground(
    isActiveSurface: Boolean,
    sceneTransitionActive: Boolean = false
): Boolean = shouldDecodeMobileShellHomeBackgroundBitmap(isActiveSurface, sceneTransitionActive)
