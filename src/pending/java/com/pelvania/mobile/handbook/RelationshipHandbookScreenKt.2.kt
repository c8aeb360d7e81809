package com.pelvania.mobile.handbook

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing

/**
 * When nothing is provided, this falls back to LocalRelationshipHandbookPalette1. Because it is
 * static, providing a new value recomposes the whole subtree.
 */
private val LocalRelationshipHandbookPalette: ProvidableCompositionLocal<RelationshipHandbookPalette> =
    staticCompositionLocalOf { LocalRelationshipHandbookPalette1 }
private val notebookPageShape: RoundedCornerShape = ListenBondShapes.corner10

@Composable
internal fun NotebookPaper(
    key: RelationshipHandbookPageKey,
    pageIndex: Int,
    totalPages: Int,
    loading: Boolean,
    saving: Boolean,
    errorMessage: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBackgroundTap: (() -> Unit)?,
    onRetry: () -> Unit = {},
    metrics: PaperLayoutMetrics,
    showFooter: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // These two offset rounded rects suggest sheets stacked under the page. drawBehind
                // paints them before the Surface, so the page covers their top-left parts.
                val underside = palette.paperUnderside.copy(alpha = 0.8f)
                // This rect is inset 10dp at the top-left and shrunk by 18dp wide and 6dp high. On
                // a 300x400dp box it spans x 10–292dp and y 10–404dp, so it shows 4dp below the
                // page.
                drawRoundRect(
                    color = underside,
                    topLeft = Offset(10.dp.toPx(), 10.dp.toPx()),
                    size = size.copy(
                        width = size.width - 18.dp.toPx(),
                        height = size.height - 6.dp.toPx(),
                    ),
                    cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                )
                // The shadow sits further in. On the same box it spans x 14–288dp and y 15–405dp.
                drawRoundRect(
                    color = palette.paperShadow.copy(alpha = 0.18f),
                    topLeft = Offset(14.dp.toPx(), 15.dp.toPx()),
                    size = size.copy(
                        width = size.width - 26.dp.toPx(),
                        height = size.height - 10.dp.toPx(),
                    ),
                    cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = notebookPageShape,
            color = relationshipHandbookPageFaceColor(),
            shadowElevation = ListenBondElevation.level3,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Margin rule down the page, stopping above the footer when it is shown.
                        val ruleBottom = if (showFooter) size.height - metrics.footerHeight.toPx() else size.height
                        drawLine(
                            color = palette.inkSoft.copy(alpha = 0.24f),
                            start = Offset(metrics.marginStart.toPx(), 0f),
                            end = Offset(metrics.marginStart.toPx(), ruleBottom),
                            strokeWidth = 1.dp.toPx(),
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                val linedFrameModifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl2)
                Column(
                    modifier = linedFrameModifier,
                    verticalArrangement = Arrangement.Top,
                ) {
                    NotebookPaperHeader(
                        key = key,
                        pageIndex = pageIndex,
                        totalPages = totalPages,
                        loading = loading,
                        saving = saving,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                    )
                    // weight(1f) gives the body all the height left after the header and footer,
                    // which keeps the footer at the bottom. Without a footer, the body reaches the
                    // bottom padding.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(top = ListenBondSpacing.md, bottom = ListenBondSpacing.sm),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (onBackgroundTap != null) {
                            // Placed before the content column so it sits beneath it. Taps the
                            // content does not consume fall through to this spacer. It is only
                            // added when a handler is given, so a null handler leaves no tap
                            // target.
                            Spacer(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(onBackgroundTap) {
                                        detectTapGestures(onTap = { onBackgroundTap() })
                                    },
                            )
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(
                                    start = ListenBondSpacing.md,
                                    end = ListenBondSpacing.xs,
                                ),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            content()
                        }
                    }
                    if (showFooter) {
                        NotebookPagerFooter(
                            pageIndex = pageIndex,
                            totalPages = totalPages,
                            canGoPrevious = canGoPrevious,
                            canGoNext = canGoNext,
                            onPrevious = onPrevious,
                            onNext = onNext,
                        )
                    }
                }
            }
        }
    }
}
