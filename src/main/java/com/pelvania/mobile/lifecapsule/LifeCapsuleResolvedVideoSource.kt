/*
 * Holds a video URI to play, plus request headers that default to empty.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleResolvedVideoSource(
    val uriString: String,
    val headers: Map<String, String> = emptyMap(),
)
