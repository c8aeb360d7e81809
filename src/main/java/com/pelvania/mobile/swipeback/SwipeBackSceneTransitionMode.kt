/*
 * Enumerates the five kinds of scene transition a SwipeBackSceneTransition can carry.
 */
package com.pelvania.mobile.swipeback

enum class SwipeBackSceneTransitionMode {
    FORWARD,
    BACKWARD,
    LATERAL_FORWARD,
    LATERAL_BACKWARD,
    FADE_THROUGH,
}
