package com.pelvania.mobile.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvania.mobile.records.LifeScreenRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.records.LifeScreenViewModel

/**
 * The instant tab: the life screen of the route's view model, bound or read-only as the
 * presentation says, reporting its local interaction block to the route.
 */
@Composable
internal fun SharedMomentsInstantBody(
    presentation: SharedMomentsInstantPresentation,
    lifeScreenViewModel: LifeScreenViewModel,
    currentAccountId: String?,
    lifeScreenScopeKey: String?,
    lifeScreenProjection: MobileLifeScreenRouteProjection,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
    renderMomentBackground: Boolean,
    onOpenLifeSettings: () -> Unit,
    onLocalInteractionBlockedChanged: (Boolean) -> Unit,
) {
    LifeScreenRoute(
        model = lifeScreenViewModel,
        currentAccountId = currentAccountId,
        lifeScreenScopeKey = lifeScreenScopeKey,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
        surfaceOverride = LifeScreenRouteSurface.LIFE_SCREEN,
        projection = lifeScreenProjection,
        presentationRelationshipBound = presentation.relationshipBound,
        historicalReadOnly = presentation.historicalReadOnly,
        renderMomentBackground = sharedMomentsMomentBackgroundVisibleForBody(
            SharedMomentsChromeTab.INSTANT,
            renderMomentBackground,
        ),
        onInteractionBlockedChanged = onLocalInteractionBlockedChanged,
        modifier = Modifier.fillMaxSize(),
    )
}
