/*
 * Chooses the saved-content screen to show for a kind and an optional target id. Each call first
 * sets up a controller, a remembered snackbar host and a notes editor launcher. A NOTES request
 * without a target is resolved to one note and opened in the editor, and any other missing target
 * shows a placeholder page. A present target is trimmed and handed to the matching controller
 * screen; four of those open posts through onOpenRoute with a "community/post/<id>" route, while
 * the NOTES screen drafts and edits through the launcher.
 */
package com.pelvania.mobile.savedcontent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondTextActionColors
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage
import com.pelvania.mobile.chat.friendlyTimestamp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.max
import androidx.compose.material3.Surface
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

// The route-host overload of this screen, for content kinds (bookmarks, likes, history, collections)
// and an app controller that this program does not have; it waits here.
@Composable
fun PrivateSavedContentScreen(
    kind: PrivateSavedContentKind,
    targetId: String?,
    onBack: () -> Unit,
    // 这里把外部宿主动作显式收口？，保持 route 壳只负责组合页面，不直接耦合平台 API。
    onOpenRoute: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every branch below calls a member of this controller, so it is obtained before any of them.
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
        // The resolved id goes to editExisting, the same entry the NOTES screen below uses for an
        // existing note, so both paths open a note the same way.
        controller.ResolveNotesDetailEntry(
            onOpenDetail = { resolvedId ->
                notesEditorLauncher.editExisting(resolvedId)
            },
            onOpenRoute = onOpenRoute,
            onBack = onBack,
            modifier = modifier,
        )
        // Nothing below is composed on this pass; once targetId turns non-blank, recomposition
        // takes the normal routes instead.
        return
    }

    // Surrounding whitespace is dropped and blank input becomes null, so " abc " becomes "abc" and
    // "   " becomes null.
    val normalizedTargetId = targetId?.trim()?.takeIf { it.isNotBlank() }
    // For example, LIKES with target "  " or null shows the placeholder here, while NOTES with "
    // " was already handled above.
    if (normalizedTargetId == null) {
        // Reached by every kind except NOTES when the target is null or blank.
        PrivateSavedContentFolderListPlaceholderPage(kind = kind, onBack = onBack, modifier = modifier)
        return
    }

    // 这里只把造福五类最终入口继续串起，让它们都复用中间页自己的“本地优先 + 可刷新本地”语义。
    when (kind) {
        // A post id "p9" becomes the route "community/post/p9" and goes out through the same
        // onOpenRoute the host passes for any other navigation.
        PrivateSavedContentKind.BOOKMARKS -> controller.BookmarksScreen(
            folderId = normalizedTargetId,
            onBack = onBack,
            onOpenRoute = onOpenRoute,
            onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
            modifier = modifier,
        )

        // Same trimmed folder id and post-route lambda as bookmarks; only the screen differs.
        PrivateSavedContentKind.LIKES -> controller.LikesScreen(
            folderId = normalizedTargetId,
            onBack = onBack,
            onOpenRoute = onOpenRoute,
            onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
            modifier = modifier,
        )

        // Browsing history opens posts with the same route format as bookmarks and likes.
        PrivateSavedContentKind.BROWSING_HISTORY ->
            controller.BrowsingHistoryScreen(
                folderId = normalizedTargetId,
                onBack = onBack,
                onOpenRoute = onOpenRoute,
                onOpenPost = { postId -> onOpenRoute("community/post/$postId") },
                modifier = modifier,
            )

        // favorites is fixed to false here, and drafting and editing go to the launcher built at
        // the top rather than to onOpenRoute.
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

        // Collections reuse the post route as well, so all four post-opening screens share one
        // route format.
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

