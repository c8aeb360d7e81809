package com.pelvania.mobile.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.MobileLifeScreenRouteProjection
import com.pelvania.mobile.memory.BoundedImageBitmapCache
import com.pelvania.mobile.memory.ImageMemoryTrimMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

private const val LIFE_SCREEN_FOREGROUND_REFRESH_INTERVAL_MS = 8_000L
private const val LIFE_SCREEN_REMOTE_IMAGE_CLIENT_POOL_MAX_ENTRIES = 4
private const val LIFE_SCREEN_REMOTE_IMAGE_BUFFER_BYTES = 16 * 1024
private const val LIFE_SCREEN_MAX_REMOTE_IMAGE_BYTES = 12L * 1024 * 1024
private const val LIFE_SCREEN_REMOTE_IMAGE_MEMORY_CACHE_MAX_BYTES = 24 * 1024 * 1024
/**
 * Top-level, so every route shares this cache, capped at 24 MiB (25,165,824 bytes).
 */
private val lifeScreenRemoteImageMemoryCache = BoundedImageBitmapCache(
    LIFE_SCREEN_REMOTE_IMAGE_MEMORY_CACHE_MAX_BYTES,
)
private val lifeScreenRemoteImageLoadMutex = Mutex()
private val lifeScreenRemoteImageLoads = LinkedHashMap<String, LifeScreenRemoteImageLoadEntry>()
/**
 * SupervisorJob keeps one failed image load from cancelling the others in this process-wide scope.
 */
private val lifeScreenRemoteImageLoadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
private val lifeScreenRemoteImageClients = LifeScreenRemoteImageClientPool()

fun trimLifeScreenRemoteImageMemoryCache(mode: ImageMemoryTrimMode): Long =
    lifeScreenRemoteImageMemoryCache.trim(mode)

/**
 * An explicit presentation value wins, even false; only null falls back to the state's value.
 */
fun resolveLifeScreenPresentationRelationshipBound(
    presentationRelationshipBound: Boolean?,
    stateRelationshipBound: Boolean,
) = presentationRelationshipBound ?: stateRelationshipBound

@Composable
fun LifeScreenRoute(
    model: LifeScreenViewModel? = null,
    currentAccountId: String? = null,
    lifeScreenScopeKey: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAvatarUrl: String? = null,
    surfaceOverride: LifeScreenRouteSurface? = null,
    projection: MobileLifeScreenRouteProjection? = null,
    presentationRelationshipBound: Boolean? = null,
    historicalReadOnly: Boolean = false,
    renderMomentBackground: Boolean = true,
    onInteractionBlockedChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Without an explicit scope key the ViewModel is keyed by account, so each account gets its
    // own instance from the same store owner.
    val viewModelKey = lifeScreenScopeKey ?: lifeScreenViewModelKey(currentAccountId)
    // A supplied model bypasses the ViewModel store and factory entirely.
    val routeModel = model ?: viewModel(
        key = viewModelKey,
        factory = LifeScreenViewModel.factory(context),
    )
    // SideEffect runs after every successful composition, so the projection is re-attached to the
    // current state each time; a null projection skips it.
    SideEffect { projection?.attach(routeModel.state) }
    LifeScreenRouteContent(
        model = routeModel,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
        surfaceOverride = surfaceOverride,
        viewModelKey = viewModelKey,
        presentationRelationshipBound = presentationRelationshipBound,
        historicalReadOnly = historicalReadOnly,
        renderMomentBackground = renderMomentBackground,
        onInteractionBlockedChanged = onInteractionBlockedChanged,
        modifier = modifier,
    )
}
