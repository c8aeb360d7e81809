/*
 * Shows the user the app's cache entries, lets them pick some, and trims the picked ones on
 * request. MemoryCleanupRoute holds all screen state: the loaded snapshots, the selected ids, the
 * loading and cleaning flags and the last memory pressure reading. refresh and cleanSelected
 * update that state from IO work, and each recomposition rebuilds the item list and the selected
 * byte total from it. These go down to stateless composables, which call back through lambdas. The
 * activity closes only through finishWithMotion, which a flag limits to one run.
 */
package com.pelvania.mobile.memory

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.ListenBondThemeSystemBars
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts MemoryCleanupRoute inside the app theme; both the toolbar back button and the system back
 * press go through finishWithMotion.
 */
class MemoryCleanupActivity : ComponentActivity() {
    /**
     * Set on the first finishWithMotion call, so any later call returns early and neither finish()
     * nor the finish transition repeats.
     */
    private var finishRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ListenBondTheme {
                ListenBondThemeSystemBars()
                MemoryCleanupRoute(
                    onBack = {
                        finishWithMotion()
                    }
                )
            }
        }
    }

    /**
     * finishWithMotion runs before super, so the finish transition is already applied when the
     * default back handling runs; on a repeat press only the super call has any effect.
     */
    override fun onBackPressed() {
        finishWithMotion()
        super.onBackPressed()
    }

    /**
     * The transition is applied right after finish() so it replaces the default exit animation;
     * with withTransition false, the activity only finishes.
     */
    private fun finishWithMotion(withTransition: Boolean = true) {
        if (finishRequested) return
        finishRequested = true
        finish()
        if (withTransition) {
            SwipeBackActivityTransitions.applyFinishTransition(this)
        }
    }

    companion object {
        /**
         * PelvaniaMemoryGovernance puts the trigger name here, for example "low_memory", when it
         * starts this activity.
         */
        const val EXTRA_TRIGGER = "com.pelvania.mobile.memory.EXTRA_TRIGGER"
    }
}

/**
 * Owns the screen state and the two IO jobs. Every other composable here only receives values and
 * callbacks.
 */
@Composable
fun MemoryCleanupRoute(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Keyed on the application context, so the registry is built once and stays stable as the
    // LaunchedEffect key below.
    val registry = remember(appContext) { PelvaniaCacheRegistry.fromContext(appContext) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var snapshots by remember { mutableStateOf(emptyList<CacheSnapshot>()) }
    // Holds ids, not items, so a selection can survive a reload that replaces the snapshot list.
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // Starts true so the spinner shows before the first refresh finishes.
    var loading by remember { mutableStateOf(true) }
    var cleaning by remember { mutableStateOf(false) }
    // Stays null until the first successful refresh or cleanup, and the summary card hides the
    // pressure line while it is null.
    var memorySnapshot by remember { mutableStateOf<MemoryPressureSnapshot?>(null) }

    // Loads snapshots on IO inside the composition's scope. On failure it keeps the old list and
    // selection, clears loading and shows an error snackbar.
    fun refresh() {
        scope.launch {
            loading = true
            // The loader returns a Result, so getOrElse turns a failed load into the early return
            // below.
            val loadedSnapshots = withContext(Dispatchers.IO) {
                RefreshSnapshotsLoader(registry)(this)
            }.getOrElse {
                // Cleared before showSnackbar because that call suspends until the snackbar is
                // dismissed; otherwise the screen would stay in loading meanwhile.
                loading = false
                snackbarHostState.showSnackbar("统计缓存失败，请稍后重试")
                return@launch
            }
            snapshots = loadedSnapshots
            // Drops selected ids that are no longer selectable in the new list: if {a, b} was
            // selected and only a is still selectable, the selection becomes {a}.
            selectedIds = selectedIds.intersect(
                selectableCacheIds(buildMemoryCleanupItems(loadedSnapshots, selectedIds))
            )
            // Memory pressure is read again after each successful load, so the summary card stays
            // current.
            memorySnapshot = MemoryPressureMonitor.read(appContext)
            loading = false
        }
    }

    // Trims the selected caches on IO and replaces the list with what the registry reports
    // afterwards.
    fun cleanSelected() {
        // Nothing to do without a selection or while a cleanup is already running.
        if (selectedIds.isEmpty() || cleaning) return
        scope.launch {
            // While true, the list rows, the select-all button and the clean button are disabled,
            // and a second call returns at the guard above.
            cleaning = true
            // Captured once at launch from the current list; pending user data is never passed on
            // even if its id is in the selection.
            val selectedSnapshots = snapshots.filter {
                it.id in selectedIds && it.dataClass != CacheDataClass.PENDING_USER_DATA
            }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The selected caches are trimmed, then the list is read again so it shows
                    // what is left.
                    registry.trimSelected(
                        selectedSnapshots.map { it.id }.toSet(),
                        "manage_space_activity",
                        CacheTrimPolicy(CacheTrimMode.USER_SELECTED),
                    )
                    registry.snapshots()
                }
            }.getOrElse {
                // Cleared before the suspending snackbar call. On failure the old list and the
                // selection stay, so the user can retry.
                cleaning = false
                snackbarHostState.showSnackbar("清理缓存失败，请稍后重试")
                return@launch
            }

            snapshots = result
            // The selection is cleared on success because the trimmed entries were just removed or
            // shrunk.
            selectedIds = emptySet()
            memorySnapshot = MemoryPressureMonitor.read(appContext)
            cleaning = false
            snackbarHostState.showSnackbar("缓存已清理")
        }
    }

    // Runs refresh when the route first enters composition, and again only if the registry
    // instance changes.
    LaunchedEffect(registry) {
        refresh()
    }

    // Rebuilt on every recomposition from the current snapshots and selection, so the list, the
    // counts and the buttons always agree.
    val cleanupItems = buildMemoryCleanupItems(snapshots, selectedIds)
    // Select-all uses this set, so entries that cannot be selected are never added by it.
    val selectableIds = selectableCacheIds(cleanupItems)
    // Sums only the items marked selected: two selected items of 1,000 and 3,000 bytes give 4,000.
    val selectedBytes = cleanupItems
        .filter { it.selected }
        .sumOf { it.bytes }

    // Toggle adds or removes one id. Select-all replaces the selection with every selectable id,
    // and clear empties it.
    MemoryCleanupScreen(
        cleanupItems = cleanupItems,
        loading = loading,
        cleaning = cleaning,
        selectedBytes = selectedBytes,
        memorySnapshot = memorySnapshot,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onRefresh = ::refresh,
        onToggle = { id ->
            selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
        },
        onSelectAll = { selectedIds = selectableIds },
        onClearSelection = { selectedIds = emptySet() },
        onCleanSelected = ::cleanSelected,
    )
}

/**
 * Lays out the toolbar, the summary card, the action row, an optional progress bar and then one of
 * three bodies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MemoryCleanupScreen(
    cleanupItems: List<MemoryCleanupItemUiState>,
    loading: Boolean,
    cleaning: Boolean,
    selectedBytes: Long,
    memorySnapshot: MemoryPressureSnapshot?,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onToggle: (String) -> Unit,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onCleanSelected: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("智能清理") },
                navigationIcon = { MemoryCleanupBackButton(onBack) },
                actions = { MemoryCleanupRefreshAction(onRefresh, loading, cleaning) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = ListenBondSpacing.xl3),
        ) {
            MemoryCleanupSummaryCard(
                items = cleanupItems,
                selectedBytes = selectedBytes,
                memorySnapshot = memorySnapshot,
                loading = loading,
            )

            Spacer(modifier = Modifier.height(ListenBondSpacing.xl))
            MemoryCleanupActions(
                selectedBytes = selectedBytes,
                cleaning = cleaning,
                loading = loading,
                onSelectAll = onSelectAll,
                onClearSelection = onClearSelection,
                onCleanSelected = onCleanSelected,
            )

            Spacer(modifier = Modifier.height(ListenBondSpacing.md))
            // The linear bar shows only during cleanup; refresh progress is shown by the spinner
            // and the summary text instead.
            if (cleaning) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Spacer(modifier = Modifier.height(ListenBondSpacing.md))
            }

            when {
                // The spinner replaces the list only when there are no items yet. A reload with
                // items already shown keeps the list visible.
                loading && cleanupItems.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // Reached when loading has finished, or failed, with no items.
                cleanupItems.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = ListenBondSpacing.xl3),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "暂无可清理内容",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(modifier = Modifier.height(ListenBondSpacing.sm))
                        Text(
                            text = "当前没有需要清理的缓存，之后有新的可清理内容会显示在这里。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                else -> {
                    // Rows come from MemoryCleanupListContent, which gets the cleaning flag so
                    // rows can be disabled during a trim.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.none),
                        content = MemoryCleanupListContent(cleanupItems, cleaning, onToggle),
                    )
                }
            }
        }
    }
}

@Composable
private fun MemoryCleanupSummaryCard(
    items: List<MemoryCleanupItemUiState>,
    selectedBytes: Long,
    memorySnapshot: MemoryPressureSnapshot?,
    loading: Boolean,
) {
    // Counts every listed item, whether or not it can be selected, so the headline can be larger
    // than anything select-all would pick.
    val totalBytes = items.sumOf { it.bytes }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Column(modifier = Modifier.padding(ListenBondSpacing.xl3)) {
            Text(
                text = releaseBytesLabel(totalBytes),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The caption changes with loading, while the byte figure above keeps showing the last
            // loaded total.
            Text(
                text = if (loading) "正在统计可清理缓存" else "当前可清理空间",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.height(ListenBondSpacing.xl))
            Text(
                text = "已选择 ${releaseBytesLabel(selectedBytes)}",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // Shown only once a pressure reading exists; critical pressure switches both the text
            // and the color to the warning style.
            if (memorySnapshot != null) {
                Spacer(modifier = Modifier.height(ListenBondSpacing.md))
                Text(
                    text = if (memorySnapshot.critical) {
                        "系统内存压力偏高，可先清理缓存并关闭不需要的媒体页面"
                    } else {
                        "系统内存状态正常"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (memorySnapshot.critical) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }
}

/**
 * Enabling rules: select-all needs no load or cleanup running, clear-selection needs a positive
 * selected total and no cleanup, and clean needs all three conditions.
 */
@Composable
private fun MemoryCleanupActions(
    selectedBytes: Long,
    cleaning: Boolean,
    loading: Boolean,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onCleanSelected: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListenBondTextAction(
            onClick = onSelectAll,
            enabled = !loading && !cleaning,
        ) {
            Text("全选")
        }
        ListenBondTextAction(
            onClick = onClearSelection,
            enabled = !cleaning && selectedBytes > 0L,
        ) {
            Text("清除选择")
        }
        // Takes the remaining width, which pushes the clean button to the row's end.
        Spacer(modifier = Modifier.weight(1f))
        ListenBondPrimaryButton(
            onClick = onCleanSelected,
            enabled = !loading && !cleaning && selectedBytes > 0L,
        ) {
            Text("清理选中")
        }
    }
}

/**
 * One selectable row. The whole surface and the checkbox both toggle the same id.
 */
@Composable
fun MemoryCleanupListItem(
    state: MemoryCleanupItemUiState,
    cleaning: Boolean,
    onToggle: (String) -> Unit,
) {
    // A row is interactive only if its item allows it and no cleanup is running.
    val enabled = state.enabled && !cleaning
    // The whole row is pressable with the checkbox role, so a tap anywhere toggles it and
    // accessibility services announce it as a checkbox.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .listenBondPressable(
                enabled = enabled,
                role = Role.Checkbox,
                onClickLabel = if (state.selected) "取消选择" else "选择",
                onClick = { onToggle(state.id) },
            ),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = ListenBondSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null when the row is disabled, so the checkbox then only displays
            // state.
            Checkbox(
                checked = state.selected,
                onCheckedChange = if (enabled) {
                    MemoryCleanupItemToggle(onToggle, state)
                } else {
                    null
                },
                enabled = enabled,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = state.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (enabled) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = state.detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Shows the item's own size; this figure is what adds up to selectedBytes when the
            // item is selected.
            Text(
                text = releaseBytesLabel(state.bytes),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
