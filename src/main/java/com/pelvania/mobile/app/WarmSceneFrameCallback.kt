/*
 * A frame callback that ignores the frame time and does nothing.
 */
package com.pelvania.mobile.app

private val WarmSceneFrameCallback: (Long) -> Unit = {}
