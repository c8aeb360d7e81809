package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.app.ListenBondSpacing

private val LocalRelationshipHandbookPalette = staticCompositionLocalOf {
    relationshipHandbookPaletteDefault()
}
/**
 * The fixed height keeps the header the same size whether or not a status row is shown. A
 * three-line message needs more room than this.
 */
private val notebookHeaderHeight = 68.dp
private val notebookMetaTextStyle = TextStyle(
    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
    fontSize = 16.sp,
    lineHeight = 24.sp
)
private val notebookPageTitleStyle = TextStyle(
    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
    fontSize = 24.sp,
    lineHeight = 32.sp,
    fontWeight = FontWeight.SemiBold
)

// Notebook paper header: the page title, the page counter and the status or
// error row with its retry button.
@Composable
private fun NotebookPaperHeader(
    page: RelationshipHandbookPageKey,
    pageIndex: Int,
    totalPages: Int,
    loading: Boolean,
    saving: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit = {}
) {
    val palette = LocalRelationshipHandbookPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(notebookHeaderHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = page.label,
                modifier = Modifier.weight(1f),
                style = notebookPageTitleStyle.copy(color = pageInk(palette))
            )
            Text(
                text = "$pageIndex / $totalPages",
                color = palette.mutedInk,
                style = notebookMetaTextStyle
            )
        }
        Spacer(modifier = Modifier.height(ListenBondSpacing.sm))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner shows while loading or saving, even alongside an error.
            if (loading || saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = palette.accent,
                    strokeWidth = 2.dp
                )
            }
            // Priority is error, then saving, then loading; when idle the message is empty and no
            // text is shown.
            val message = when {
                errorMessage != null -> errorMessage
                saving -> "正在把这一页写进去..."
                loading -> "正在翻到这一页..."
                else -> ""
            }
            // A blank errorMessage draws no text here, but it still turns the text danger-coloured
            // if present and still shows the retry button.
            if (message.isNotBlank()) {
                Text(
                    text = message,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (errorMessage != null) palette.dangerInk else palette.mutedInk,
                    overflow = TextOverflow.Clip,
                    maxLines = 3,
                    style = notebookMetaTextStyle
                )
            }
            // The retry button appears whenever errorMessage is non-null, even when it is blank
            // and no text is drawn.
            if (errorMessage != null) {
                TextButton(onClick = onRetry) {
                    Text("重试")
                }
            }
        }
    }
}
