/*
 * Pairs a flag that prefers the texture renderer with a numeric renderer revision.
 */
package com.pelvania.mobile.ui

data class NativeCallVideoRendererConfig(
    val preferTextureRenderer: Boolean,
    val rendererRevision: Long,
)
