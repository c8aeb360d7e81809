package com.pelvania.mobile.media

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvania.mobile.app.listenBondOnMediaTextColor

@Composable
internal fun QrScanScreen(
    view: PreviewView,
    cameraBusy: Boolean,
    cameraError: String?,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize(),
        )
        Text(
            text = "",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.72f))
                .statusBarsPadding()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            color = listenBondOnMediaTextColor(),
            style = MaterialTheme.typography.bodyLarge,
        )
        if (cameraBusy || cameraError != null) {
            Text(
                text = cameraError ?: "正在准备相机…",
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.72f))
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                color = listenBondOnMediaTextColor(),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
