/*
 * Holds one segment of text, with an id and an integer order value.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalSegment(
    val id: String,
    val order: Int,
    val text: String,
)
