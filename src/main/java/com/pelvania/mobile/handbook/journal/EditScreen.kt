package com.pelvania.mobile.handbook.journal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The handnote page editor that the handbook's journal host mounts: the page's text elements on
 * the notebook paper, a line that adds a text element in the recent text style, and a bar that
 * saves on leaving, turns the book's pages and deletes the page. The brush, image, sticker and
 * export tools wait in src/pending with the EditScreen* pieces that hold them.
 */
@Composable
internal fun EditScreen(
    page: JournalPage,
    repository: SharedJournalRepository,
    accountId: String,
    onBoundaryCommitterChanged: (suspend () -> Unit) -> Unit,
    recentTextStyle: JournalRecentTextStyle,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    onBack: () -> Unit,
    onSaved: (JournalPage) -> Unit,
    onTransientPageChanged: (JournalPage) -> Unit,
    onDeleted: (String) -> Unit,
    onHasActiveEditorChanged: (Boolean) -> Unit,
    backDispatcher: MobileShellBackDispatcher?,
    bookGlobalPageNumber: Int,
    bookTotalPages: Int,
    hasPreviousBookPage: Boolean,
    hasNextBookPage: Boolean,
    onPreviousBookPage: () -> Unit,
    onNextBookPage: (JournalPage) -> Unit,
    nativeBackGestureReady: Boolean,
    notebookStyle: JournalNotebookStyle,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val currentPage = remember(page.id) { mutableStateOf(page) }
    var draftText by remember(page.id) { mutableStateOf("") }
    var busy by remember(page.id) { mutableStateOf(false) }

    // Only a page changed since it was opened is written; the saved copy replaces the edited one.
    suspend fun saveIfChanged(): JournalPage {
        if (currentPage.value == page) return page
        val saved = repository.savePage(currentPage.value, accountId)
        currentPage.value = saved
        onSaved(saved)
        return saved
    }

    // Runs a save-then-navigate step once at a time; a failed save keeps the page open.
    fun runStep(step: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                step()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                snackbarHostState.showSnackbar(releaseUiFailureMessage(error, "手记暂时保存失败，内容仍保留在本机。"))
            } finally {
                busy = false
            }
        }
    }

    DisposableEffect(page.id) {
        onBoundaryCommitterChanged { saveIfChanged() }
        onHasActiveEditorChanged(true)
        editScreenBackGestureDisposable(true, onHasActiveEditorChanged)
    }
    val backOwner = remember { Any() }
    DisposableEffect(backDispatcher, nativeBackGestureReady, page.id) {
        backDispatcher?.register(owner = backOwner, enabled = nativeBackGestureReady) { _ ->
            runStep { saveIfChanged(); onBack() }
            true
        }
        editScreenBackDispatcherDisposable(backDispatcher, backOwner)
    }

    Box(modifier = modifier.fillMaxSize().background(notebookStyle.paper)) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { runStep { saveIfChanged(); onBack() } }, enabled = !busy) { Text("返回") }
                TextButton(
                    onClick = {
                        runStep {
                            repository.deletePage(currentPage.value, accountId)
                            onDeleted(currentPage.value.id)
                        }
                    },
                    enabled = !busy,
                ) { Text("删除本页") }
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                currentPage.value.elements
                    .filterIsInstance<PageElement.TextElement>()
                    .sortedWith(compareBy({ it.y }, { it.x }))
                    .forEach { element ->
                        Text(
                            text = element.text,
                            fontSize = element.fontSizeSp.sp,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draftText,
                    onValueChange = { draftText = it },
                    placeholder = { Text("写点什么…") },
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        val text = draftText.trim()
                        val edited = currentPage.value
                        val nextY = (edited.elements.maxOfOrNull { it.y + it.height } ?: 0f) + 24f
                        currentPage.value = edited.copy(
                            elements = edited.elements + PageElement.TextElement(
                                ownerAccountId = accountId,
                                x = 48f,
                                y = nextY,
                                zIndex = edited.elements.size,
                                text = text,
                                fontSizeSp = recentTextStyle.fontSizeSp,
                                colorRole = recentTextStyle.colorRole,
                            ),
                            updatedAt = System.currentTimeMillis(),
                        )
                        draftText = ""
                        onTransientPageChanged(currentPage.value)
                    },
                    enabled = draftText.isNotBlank(),
                ) { Text("添加") }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = { runStep { saveIfChanged(); onPreviousBookPage() } },
                    enabled = hasPreviousBookPage && !busy,
                ) { Text("上一页") }
                Text("$bookGlobalPageNumber / $bookTotalPages", style = MaterialTheme.typography.labelLarge)
                TextButton(
                    onClick = { runStep { onNextBookPage(saveIfChanged()) } },
                    enabled = hasNextBookPage && !busy,
                ) { Text("下一页") }
            }
        }
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}
