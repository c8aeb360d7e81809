/*
 * Turns the container into a predicate that hands each external back progress state to it and
 * returns its answer.
 */
package com.pelvania.mobile.swipeback

import com.pelvania.mobile.app.MobileShellBackProgressState

internal fun SwipeBackComposeContainerBindExternalBackProgressBridge11(
    container: SwipeBackComposeContainer,
): (MobileShellBackProgressState) -> Boolean = { progressState -> container.consumeExternalBackProgress(progressState) }
