/*
 * Receives a cropped avatar path, saves it through the view model in a coroutine, and navigates to
 * account detail only after the save has finished. The route, generation and account key are
 * captured when the crop result arrives. After the save job joins, they are compared with the
 * latest state holders, so a result that lands after the user moved elsewhere or switched account
 * does nothing.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AvatarCropCallback(
    private val route: ProfileSettingsRoute,
    private val accountUiKey: String,
    private val scope: CoroutineScope,
    private val routeNavigationGeneration: MutableIntState,
    private val viewModel: ProfileSettingsViewModel,
    private val latestRouteSurfaceActive: State<Boolean>,
    private val latestRoute: State<ProfileSettingsRoute>,
    private val latestRouteNavigationGeneration: State<Int>,
    private val latestAccountUiKey: State<String>,
    private val pendingAvatarPath: MutableState<String?>,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
) : (String) -> Unit {
    override fun invoke(croppedAvatarPath: String) {
        // An empty path starts no save and no navigation.
        if (croppedAvatarPath.isNotEmpty()) {
            val saveRoute = route
            // Read before launching, so any later change to the counter makes the generation check
            // below fail.
            val saveGeneration = routeNavigationGeneration.intValue
            val saveAccountUiKey = accountUiKey
            scope.launch {
                val job = viewModel.saveAvatar(croppedAvatarPath)
                // Joining first means the status and error checks see the state left by this save.
                job.join()
                // Leave only if the save succeeded and the screen still shows the same route, generation and account.
                if (
                    viewModel.state.value.statusMessage == "头像已保存。" &&
                    viewModel.state.value.errorMessage == null &&
                    latestRouteSurfaceActive.value &&
                    latestRoute.value == saveRoute &&
                    latestRouteNavigationGeneration.value == saveGeneration &&
                    latestAccountUiKey.value == saveAccountUiKey
                ) {
                    // Cleared only on this success path; on any failed check the pending path
                    // stays.
                    pendingAvatarPath.value = null
                    navigate(
                        route,
                        onNavigate,
                        routeNavigationGeneration,
                        ProfileSettingsRoute.ACCOUNT_DETAIL,
                        true,
                    )
                }
            }
        }
    }
}
