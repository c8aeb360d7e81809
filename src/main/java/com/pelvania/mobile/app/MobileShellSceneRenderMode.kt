/*
 * Says whether a shell scene is drawn as a preview or in full.
 */
package com.pelvania.mobile.app

enum class MobileShellSceneRenderMode {
    PREVIEW,
    FULL,
}
