/*
 * Shows a full-screen crop editor for a photo draft. The draft's bytes are normalized and then
 * decoded into a bitmap on a background dispatcher. The preview lets gestures move, scale and
 * rotate the image under a fixed crop frame, and a bottom bar receives the shared state to confirm
 * or cancel. LifeScreenCropOverlay owns all the state and hands the state holders down, while
 * LifeScreenCropPreview reports the measured image and crop frame sizes back up. Each decoded
 * bitmap is paired with its own lock object and recycled under that lock when it is replaced or
 * the overlay leaves composition.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.AvatarCropTransformSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Combines the top bar, the preview and the bottom bar around state that lives here: the
 * transform, the processing flag, the error text and the two measured frame sizes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LifeScreenCropOverlay(
    draft: LifeScreenPhotoDraft,
    enabled: Boolean,
    onCancel: () -> Unit,
    onConfirm: (LifeScreenPhotoDraft) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Reruns only when the draft.bytes reference changes, cancelling any normalization still
    // running. Until a new result is assigned the previous value stays, and it starts as null, so
    // the preview shows a spinner at first.
    val normalizedBytes by produceState<ByteArray?>(initialValue = null, draft.bytes) {
        value = withContext(Dispatchers.Default) {
            LifeScreenCropNormalizedBytes(draft)(this)
        }
    }
    // Decodes the normalized bytes off the main thread; whenever they are null the bitmap is null
    // too.
    val sourceBitmap by produceState<Bitmap?>(initialValue = null, normalizedBytes) {
        val croppedBytes = normalizedBytes
        value = if (croppedBytes == null) {
            null
        } else {
            withContext(Dispatchers.Default) {
                decodeLifeScreenCropBitmap(croppedBytes)
            }
        }
    }
    // A fresh lock object per bitmap, so each bitmap and any work reading it synchronize on the
    // same instance.
    val bitmapLeaseLock = remember(sourceBitmap) { Any() }
    // When the bitmap is replaced or the overlay is disposed, onDispose recycles the bitmap
    // captured here, not whatever bitmap is current by then.
    DisposableEffect(sourceBitmap, bitmapLeaseLock) {
        val leasedBitmap = sourceBitmap
        onDispose {
            disposeLifeScreenCropBitmap(bitmapLeaseLock, leasedBitmap)
        }
    }
    // Hashes the contents rather than the reference, so the saved keys below are stable ints. The
    // hash is recomputed only when a new array instance arrives.
    val draftBytesKey = remember(draft.bytes) { draft.bytes.contentHashCode() }
    // Survives configuration changes. A change in content hash, prompt type or upload source
    // resets the transform to a default AvatarCropTransform().
    val transformState = rememberSaveable(
        draftBytesKey,
        draft.promptType,
        draft.uploadSource,
        stateSaver = AvatarCropTransformSaver,
    ) {
        mutableStateOf(AvatarCropTransform())
    }
    var transform by transformState
    // Plain remember, so unlike the transform and the error text this flag goes back to false
    // after a configuration change.
    val processingState = remember(draftBytesKey, draft.promptType, draft.uploadSource) {
        mutableStateOf(false)
    }
    val isProcessing by processingState
    val localErrorState = rememberSaveable(
        draftBytesKey,
        draft.promptType,
        draft.uploadSource,
    ) {
        mutableStateOf<String?>(null)
    }

    // Keyed on the array reference, since ByteArray equality is identity. A new array with
    // identical bytes zeroes these sizes but keeps the transform above, which is keyed by content
    // hash, and cropReady is false while they are zero.
    val imageFrameSizeState = remember(draft.bytes) {
        mutableStateOf(IntSize.Zero)
    }
    var imageFrameSize by imageFrameSizeState

    val cropFrameSizeState = remember(draft.bytes) {
        mutableStateOf(IntSize.Zero)
    }
    var cropFrameSize by cropFrameSizeState

    // Example: a decoded bitmap with an image frame of 900x1200 but a crop frame still at
    // IntSize.Zero gives false.
    val cropReady =
        sourceBitmap != null &&
            imageFrameSize.width > 0 &&
            imageFrameSize.height > 0 &&
            cropFrameSize.width > 0 &&
            cropFrameSize.height > 0

    val colorScheme = MaterialTheme.colorScheme

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(LIFE_SCREEN_CROP_TITLE) },
                navigationIcon = {
                    LifeScreenCropNavigationIcon(
                        enabled = enabled,
                        isProcessing = isProcessing,
                        onCancel = onCancel,
                    )
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = colorScheme.surface,
                    titleContentColor = colorScheme.onSurface,
                    navigationIconContentColor = colorScheme.onSurface,
                )
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = colorScheme.surfaceContainer,
                contentColor = colorScheme.onSurface,
                tonalElevation = ListenBondElevation.level2,
            ) {
                // Receives the state holders themselves, not their values, so the bar can read and
                // write the transform, processing flag, error text and frame sizes. It also gets
                // the same lock object that disposal synchronizes on, and the composable it
                // returns is invoked right away.
                LifeScreenCropOverlayContent(
                    localErrorState,
                    colorScheme,
                    onCancel,
                    enabled,
                    cropReady,
                    processingState,
                    sourceBitmap,
                    bitmapLeaseLock,
                    scope,
                    imageFrameSizeState,
                    cropFrameSizeState,
                    onConfirm,
                    draft,
                    transformState,
                )()
            }
        },
        containerColor = colorScheme.surface,
        contentColor = colorScheme.onSurface,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(colorScheme.surfaceDim),
            contentAlignment = Alignment.Center,
        ) {
            // Writes gesture results back into transform and stores the measured frame sizes in
            // the overlay's state, which decides cropReady.
            LifeScreenCropPreview(
                sourceBitmap = sourceBitmap,
                transform = transform,
                onTransformChanged = { transform = it },
                onCropGeometryMeasured = { measuredImageFrameSize, measuredCropFrameSize ->
                    imageFrameSize = measuredImageFrameSize
                    cropFrameSize = measuredCropFrameSize
                },
            )
        }
    }
}

/**
 * Fits an image frame to the measured viewport, draws the crop frame centered over it and turns
 * pointer gestures into new transforms. A spinner stands in until the bitmap is decoded and the
 * frame has a size.
 */
@Composable
private fun LifeScreenCropPreview(
    sourceBitmap: Bitmap?,
    transform: AvatarCropTransform,
    onTransformChanged: (AvatarCropTransform) -> Unit,
    onCropGeometryMeasured: (IntSize, IntSize) -> Unit,
) {
    val imageBitmap = remember(sourceBitmap) {
        sourceBitmap?.asImageBitmap()
    }
    // The gesture loop restarts only when the bitmap changes, so it reads the current transform
    // and callback through these holders instead of the values captured when it started.
    val latestTransform = rememberUpdatedState(transform)
    val latestOnTransformChange = rememberUpdatedState(onTransformChanged)
    val density = LocalDensity.current
    // Reset to zero for each new bitmap; onSizeChanged below fills it in.
    var viewportSize by remember(sourceBitmap) { mutableStateOf(IntSize.Zero) }
    // Zero while no bitmap exists; otherwise it is the frame fitted to the bitmap's pixel width
    // and height within the viewport.
    val imageFrameSize = remember(sourceBitmap, viewportSize) {
        if (sourceBitmap == null) {
            IntSize.Zero
        } else {
            fitLifeScreenCropImageFrameSize(sourceBitmap.width, sourceBitmap.height, viewportSize)
        }
    }
    val cropFrameSize = remember(imageFrameSize) {
        lifeScreenCropFrameSizeForImage(imageFrameSize)
    }

    // Reports geometry only when every size is positive, so the overlay's stored sizes are never
    // overwritten with zeros.
    LaunchedEffect(imageFrameSize, cropFrameSize) {
        if (
            imageFrameSize.width > 0 &&
            imageFrameSize.height > 0 &&
            cropFrameSize.width > 0 &&
            cropFrameSize.height > 0
        ) {
            onCropGeometryMeasured(imageFrameSize, cropFrameSize)
        }
    }
    // Sizes are computed in pixels and converted to dp for the width and height modifiers.
    val imageFrameWidth = with(density) { imageFrameSize.width.toDp() }
    val imageFrameHeight = with(density) { imageFrameSize.height.toDp() }
    val cropFrameWidth = with(density) { cropFrameSize.width.toDp() }
    val cropFrameHeight = with(density) { cropFrameSize.height.toDp() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(MaterialTheme.colorScheme.surfaceDim)
            .onSizeChanged { viewportSize = it }
            .pointerInput(sourceBitmap) {
                // Runs awaitCropGestures once per gesture, from the first pointer down until all
                // pointers are up, and then waits for the next gesture.
                awaitEachGesture {
                    awaitCropGestures(
                        sourceBitmap,
                        latestTransform,
                        latestOnTransformChange,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Draws the image only when both the bitmap and a positive image frame exist; otherwise
        // the spinner below shows.
        if (imageBitmap != null && imageFrameSize.width > 0 && imageFrameSize.height > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(imageFrameWidth)
                    .height(imageFrameHeight),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "裁剪预览，可拖动、缩放和旋转",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = transform.scale
                            scaleY = transform.scale
                            translationX = transform.offsetX
                            translationY = transform.offsetY
                            rotationZ = transform.rotationDegrees
                        },
                    contentScale = ContentScale.Fit,
                )
                // The crop frame is an empty bordered box centered in the image frame, so it stays
                // fixed while the image moves beneath it.
                if (cropFrameSize.width > 0 && cropFrameSize.height > 0) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .width(cropFrameWidth)
                            .height(cropFrameHeight)
                            .border(
                                width = ListenBondStroke.thin,
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                            ),
                    )
                }
            }
        } else {
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = ListenBondStroke.standard,
            )
        }
    }
}

private const val LIFE_SCREEN_CROP_TITLE = "裁剪照片"

// Recycles the bitmap under its lease lock, so an encode holding the lock in confirmCrop finishes first.
private fun disposeLifeScreenCropBitmap(bitmapLeaseLock: Any, bitmap: Bitmap?) {
    synchronized(bitmapLeaseLock) {
        // A null bitmap, where decoding has not finished, does nothing, and an already recycled
        // bitmap is skipped.
        bitmap?.takeIf { !it.isRecycled }?.recycle()
    }
}

// Closes the overlay; disabled while a crop is being encoded.
@Composable
private fun LifeScreenCropNavigationIcon(enabled: Boolean, isProcessing: Boolean, onCancel: () -> Unit) {
    androidx.compose.material3.IconButton(onClick = onCancel, enabled = enabled && !isProcessing) {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Close, contentDescription = "取消")
    }
}
