/*
 * Forwards each external back progress state to the container's consumer and returns the Boolean
 * it reports.
 */
package com.pelvania.mobile.swipeback

import com.pelvania.mobile.app.MobileShellBackProgressState

internal fun SwipeBackComposeContainerRebindRequestedExternalBackProgressBridge1(
    container: SwipeBackComposeContainer,
): (MobileShellBackProgressState) -> Boolean = { progressState -> container.consumeExternalBackProgress(progressState) }
