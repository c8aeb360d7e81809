/*
 * Describes one request by method, path, optional body and extra headers.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractAuthorizedRequest(
    val method: String,
    val path: String,
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
)
