/*
 * Handles picking an asset in three steps. It stores the asset id in shared state, navigates from
 * the current route to the asset detail route, and then asks the view model to load that card's
 * detail.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class SelectAssetAction(
    private val viewModel: PelvaniaContractViewModel,
    private val selectedAssetId: MutableState<String?>,
    private val route: PelvaniaContractRoute,
    private val onNavigateRoute: (PelvaniaContractRoute) -> Boolean,
) : Function1<String, Unit> {
    override fun invoke(assetId: String) {
        selectedAssetId.value = assetId
        navigateRoute(
            currentRoute = route,
            onNavigateRoute = onNavigateRoute,
            nextRoute = PelvaniaContractRoute.ASSET_DETAIL,
        )
        viewModel.loadCardDetail(assetId)
    }
}
