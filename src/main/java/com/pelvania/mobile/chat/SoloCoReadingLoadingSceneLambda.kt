/*
 * Holds a callback that takes an Int and does nothing with it.
 */
package com.pelvania.mobile.chat

internal val SoloCoReadingLoadingSceneLambda = { _: Int -> }
