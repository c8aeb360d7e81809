package com.pelvania.mobile.countdown

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.LocalMobileSurfaceActive

/** All countdowns under a filter; a row opens its detail, the top bar creates a new one. */
@Composable
fun CountdownListScreen(
    viewModel: CountdownViewModel,
    onBack: () -> Unit,
    onOpenCountdownDetail: (Long) -> Unit,
    onCreateCountdown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val isActiveSurface = LocalMobileSurfaceActive.current
    Column(modifier = modifier.fillMaxSize()) {
        ListenBondSecondaryTopBar(
            title = "倒数日",
            onBack = remember(isActiveSurface, onBack) { CountdownListTopBarBackAction(isActiveSurface, onBack) },
            actions = { CountdownListCreateTopBarAction(isActiveSurface, onCreateCountdown) },
        )
        state.value.errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.clearMutationError(message) }.padding(16.dp),
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            content = CountdownListLazyColumn(state, isActiveSurface, viewModel, onCreateCountdown, onOpenCountdownDetail),
        )
    }
}

/** One chip per filter; the selected one is checked. */
@Composable
internal fun CountdownFilterSegment(selected: CountdownFilter, onSelected: (CountdownFilter) -> Unit) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CountdownFilter.entries.forEach { filter ->
            FilterChip(
                selected = filter == selected,
                onClick = { onSelected(filter) },
                label = {
                    Text(
                        when (filter) {
                            CountdownFilter.ALL -> "全部"
                            CountdownFilter.SOLO -> "单人"
                            CountdownFilter.SHARED -> "双人"
                        },
                    )
                },
            )
        }
    }
}

@Composable
internal fun CountdownListEmptyState(onCreate: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("还没有倒数日")
        TextButton(onClick = onCreate) { Text("创建倒数日") }
    }
}

/** A countdown row: title, date and day count; tapping opens it, the bin deletes it. */
@Composable
internal fun CountdownListItem(presentation: CountdownEventPresentation, onOpen: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(presentation.event.title, style = MaterialTheme.typography.titleMedium)
            Text(countdownTargetDateLabel(presentation.event.targetDate), style = MaterialTheme.typography.bodySmall)
        }
        Text("${presentation.directionLabel} ${presentation.dayCount} 天", style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
    }
}
