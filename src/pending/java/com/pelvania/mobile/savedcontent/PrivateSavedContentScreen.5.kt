package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

@Composable
fun PrivateSavedContentScreen(
    kind: PrivateSavedContentKind,
    targetId: String?,
    onBack: () -> Unit,
    // 这里把外部宿主动作显式收口？，保持 route 壳只负责组合页面，不直接耦合平台 API。
    onOpenRoute: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val controller = rememberAppController()
    // 这里只把一次性提示收敛到页面级宿主，避免把完整发布流程硬编码成页面内部副作用。
    val snackbarHostState = remember { SnackbarHostState() }
    // The launcher is created before any early return, so both NOTES paths share one launcher tied
    // to the same back action and snackbar host.
    val notesEditorLauncher =
        controller.rememberSavedContentEditorLauncher(onBack = onBack, snackbarHostState = snackbarHostState)

    // A NOTES entry without a usable target never reaches the folder placeholder below: it is
    // resolved to a concrete note first and opened through the same editor launcher. This check
    // must stay ahead of the normalization step, or NOTES would fall into the placeholder branch.
    if (kind == PrivateSavedContentKind.NOTES && targetId.isNullOrBlank()) {
        controller.ResolveNotesDetailEntry(
            onOpenDetail = { resolvedId ->
                notesEditorLauncher.editExisting(resolvedId)
            },
            onOpenRoute = onOpenRoute,
            onBack = onBack,
            modifier = modifier,
        )
        return
    }

    // Surrounding whitespace is dropped and blank input becomes null, so " abc " becomes "abc" and
    // "   " becomes null.
    val normalizedTargetId = targetId?.trim()?.takeIf { it.isNotBlank() }
    if (normalizedTargetId == null) {
        // Reached by every kind except NOTES when the target is null or blank.
        PrivateSavedContentFolderListPlaceholderPage(kind = kind, onBack = onBack, modifier = modifier)
        return
    }

    // 这里只把造福五类最终入口继续串起，让它们都复用中间页自己的“本地优先 + 可刷新本地”语义。
    when (kind) {
        PrivateSavedContentKind.BOOKMARKS -> controller.BookmarksScreen(
            folderId = normalizedTargetId,
            onBack = onBack,
            onOpenRoute = onOpenRoute,
            onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
            modifier = modifier,
        )

        PrivateSavedContentKind.LIKES -> controller.LikesScreen(
            folderId = normalizedTargetId,
            onBack = onBack,
            onOpenRoute = onOpenRoute,
            onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
            modifier = modifier,
        )

        PrivateSavedContentKind.BROWSING_HISTORY ->
            controller.BrowsingHistoryScreen(
                folderId = normalizedTargetId,
                onBack = onBack,
                onOpenRoute = onOpenRoute,
                onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
                modifier = modifier,
            )

        PrivateSavedContentKind.NOTES ->
            controller.NotesScreen(
                folderId = normalizedTargetId,
                favorites = false,
                onBack = onBack,
                onOpenNotesEditor = notesEditorLauncher.createDraft,
                onOpenRoute = onOpenRoute,
                onOpenNoteDetail = notesEditorLauncher.editExisting,
                modifier = modifier,
            )

        PrivateSavedContentKind.COLLECTIONS ->
            controller.CollectionsScreen(
                folderId = normalizedTargetId,
                onBack = onBack,
                onOpenRoute = onOpenRoute,
                onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
                modifier = modifier,
            )
    }
}

// Top bar over a centred area that shows either a spinner or a message with an optional retry button.
@Composable
private fun PrivateSavedContentDetailLoadingContent(
    title: String,
    kind: PrivateSavedContentKind,
    loading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ListenBondSecondaryTopBar(title = title, onBack = onBack)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(ListenBondSpacing.pageHorizontal),
            contentAlignment = Alignment.Center,
        ) {
            // Loading wins over an error message, so a stale error stays hidden until loading
            // becomes false.
            if (loading) {
                CircularProgressIndicator()
            } else {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = errorMessage ?: if (kind == PrivateSavedContentKind.NOTES) {
                            "正在加载小记详情。"
                        } else {
                            "正在加载收藏详情。"
                        },
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                    // The retry button is shown only when there is an error message.
                    if (errorMessage != null) {
                        Spacer(modifier = Modifier.height(ListenBondSpacing.lg))
                        Button(onClick = onRetry) {
                            Text("重新加载")
                        }
                    }
                }
            }
        }
    }
}
