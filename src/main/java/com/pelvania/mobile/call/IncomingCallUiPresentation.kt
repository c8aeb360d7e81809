/*
 * Result of presenting an incoming call: whether native UI showed, its mode, and optional detail.
 */
package com.pelvania.mobile.call

data class IncomingCallUiPresentation(
    val nativeUiPresented: Boolean,
    val presentationMode: String,
    val detail: String? = null
)
