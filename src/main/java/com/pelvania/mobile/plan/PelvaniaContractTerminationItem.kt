/*
 * Adds a single list row holding the termination card and passes the confirm and cancel callbacks
 * through unchanged.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.lazy.LazyListScope

internal fun PelvaniaContractTerminationItem(
    terminationRequest: PelvaniaContractDuoTerminationRequest,
    onConfirmTermination: (String) -> Unit,
    onCancelTermination: (String) -> Unit,
    onOpenTask: (String) -> Unit,
): LazyListScope.() -> Unit =
    {
        item {
            // Unlike the invitation row, this row reads taskId without a null check, so opening
            // always forwards the request's task id.
            PelvaniaContractTerminationCard(
                request = terminationRequest,
                onConfirm = onConfirmTermination,
                onCancel = onCancelTermination,
                onOpenTask = { onOpenTask(terminationRequest.taskId) },
            )
        }
    }
