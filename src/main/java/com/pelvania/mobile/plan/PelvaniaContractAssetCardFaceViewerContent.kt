package com.pelvania.mobile.plan

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The viewer dialog's page: the face, its copy below, and a close button. */
@Composable
internal fun pelvaniaContractAssetCardFaceViewerContent(
    onDismiss: () -> Unit,
    face: PelvaniaContractAssetCardFace,
    copy: MutableState<PelvaniaContractAssetCardCopy?>,
    copyScrollState: ScrollState,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PelvaniaContractAssetCardFacePreview(face = face, modifier = Modifier.fillMaxWidth())
        Column(modifier = Modifier.weight(1f, fill = false)) {
            PelvaniaContractAssetCardFaceBody(scrollState = copyScrollState, resolvedCopy = copy, face = face)
        }
        IconButton(onClick = onDismiss, content = ComposableSingletonsPelvaniaContractAssetCardFacesKt.lambda_1)
    }
}
