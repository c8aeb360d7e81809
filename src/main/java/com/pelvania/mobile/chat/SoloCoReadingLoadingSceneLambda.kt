package com.pelvania.mobile.chat

/**
 * Ignores its argument and does nothing, so calling it has no effect.
 */
private val SoloCoReadingLoadingSceneLambda = { _: Int -> }
