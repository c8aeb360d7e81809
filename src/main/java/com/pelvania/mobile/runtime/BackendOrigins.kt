/*
 * Bundles four backend origin strings into one value-equal data class.
 */
package com.pelvania.mobile.runtime

data class BackendOrigins(
    val accountOrigin: String,
    val mobileBffOrigin: String,
    val pelvaniaApiOrigin: String,
    val aiRealtimeOrigin: String,
)
