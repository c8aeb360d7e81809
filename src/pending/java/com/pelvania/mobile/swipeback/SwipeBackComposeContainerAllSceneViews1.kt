/*
 * Maps a retained scene slot to the compose view it holds, usable as a function value.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.ui.platform.ComposeView
import com.pelvania.mobile.swipeback.SwipeBackComposeContainer.RetainedSceneSlot

internal object SwipeBackComposeContainerAllSceneViews1 : (RetainedSceneSlot) -> ComposeView {

    override fun invoke(slot: RetainedSceneSlot) = slot.view
}
