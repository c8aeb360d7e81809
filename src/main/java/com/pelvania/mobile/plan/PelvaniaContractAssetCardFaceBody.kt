/*
 * Shows the scrollable text section of a contract asset card face, with a small primary-coloured
 * heading above the resolved copy. The caller owns the scroll state and the MutableState. The
 * MutableState holds null until the copy is loaded. Reading its value here makes the text
 * recompose once it is set.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PelvaniaContractAssetCardFaceBody(
    scrollState: ScrollState,
    resolvedCopy: MutableState<PelvaniaContractAssetCardCopy?>,
    face: PelvaniaContractAssetCardFace,
) {
    // Padding comes after verticalScroll, so it insets the scrolled content instead of shrinking
    // the scroll viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("卡面文案", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        // A copy whose body is null still shows the loading text, even when it has a title.
        Text(
            // Loading text until a body is resolved; a blank body falls back to the title.
            text = resolvedCopy.value?.body?.let { body ->
                if (body.isBlank()) resolvedCopy.value?.title ?: face.fallbackTitle else body
            } ?: "正在读取卡面文案…",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
