/*
 * Returns the builder for the discover list: three fixed header rows, then either one empty-state
 * row or one row per visible template, then a slot warning. The shared state and selection feed
 * both the headers and the item rows, so rows stay consistent with the filters shown above them.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.app.ListenBondColors

internal fun PelvaniaContractDiscoverListContent(
    visibleTemplates: List<PelvaniaContractTaskTemplate>,
    state: PelvaniaContractUiState,
    colors: ListenBondColors,
    selection: PelvaniaContractFilterSelection,
    planKind: MutableState<String?>,
    participantMode: MutableState<String?>,
    relationshipBound: Boolean,
    commandInFlight: Boolean,
    onCreateTask: (PelvaniaContractTaskTemplate) -> Unit,
): LazyListScope.() -> Unit = {
    item {
        DiscoverSurfaceItemContent(
            colors = colors,
            selection = selection,
            planKind = planKind,
        )
    }
    item {
        with(ParticipantModeFilters(colors, selection, participantMode, relationshipBound)) { Content() }
    }
    item {
        with(ActiveTaskCountTitle(state)) { Content() }
    }
    if (visibleTemplates.isEmpty()) {
        // Replaces all template rows when visibleTemplates is empty, and receives both filter
        // states along with the selection.
        item {
            with(EmptyTaskState(selection, state, planKind, participantMode)) { Content() }
        }
    } else {
        // Keys use each template's id with a non-null assertion, so a null id throws while the
        // list is built. Ids must also be unique, because a lazy list rejects duplicate keys.
        items(
            count = visibleTemplates.size,
            key = ItemKeyAt({ TaskTemplateIdProperty.get(it)!! }, visibleTemplates),
            contentType = ItemContentTypeAt(DefaultItemKey, visibleTemplates),
            itemContent =
                PelvaniaContractDiscoverItem(
                    items = visibleTemplates,
                    commandInFlight = commandInFlight,
                    state = state,
                    onCreateTask = onCreateTask,
                ),
        )
    }
    if (state.snapshot.activeSlotCount >= state.snapshot.activeSlotLimit) {
        // Uses the same comparison as the create check, so the warning appears exactly when slots
        // block creation; for example, a count of 3 against a limit of 3 shows it.
        item {
            ContractSlotWarning()
        }
    }
}
