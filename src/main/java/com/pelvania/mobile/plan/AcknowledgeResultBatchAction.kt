/*
 * Acknowledges a result batch and waits for that to finish. Then, only if the view model's
 * snapshot no longer holds a batch, it acts on the single result item. A satisfied goal with a
 * draw action opens the draw for that task. An acquired card with a view-pack action moves to the
 * pack route.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AcknowledgeResultBatchAction(
    private val viewModel: PelvaniaContractViewModel,
    private val resultBatch: PelvaniaContractResultBatch,
    private val singleItem: PelvaniaContractResultItem?,
    private val selectedTaskId: MutableState<String?>,
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        // join() suspends until the acknowledge job completes, so the snapshot check below sees
        // the state after acknowledgement.
        viewModel.acknowledgeResultBatch(resultBatch.resultBatchId).join()
        if (viewModel.state.value.snapshot.resultBatch == null) {
            // A null singleItem or any other kind/action pair matches no branch and does nothing.
            when {
                singleItem?.kind == "goal_satisfied" && singleItem.action == "draw" -> {
                    openDraw(
                        viewModel = viewModel,
                        selectedTaskId = selectedTaskId,
                        route = route,
                        onNavigateRoute = onNavigateRoute,
                        taskId = singleItem.taskId,
                    )
                }
                singleItem?.kind == "card_acquired" && singleItem.action == "view_card_pack" -> {
                    navigateRoute(
                        currentRoute = route,
                        onNavigateRoute = onNavigateRoute,
                        nextRoute = PelvaniaContractRoute.PACK,
                    )
                }
            }
        }
    }
}
