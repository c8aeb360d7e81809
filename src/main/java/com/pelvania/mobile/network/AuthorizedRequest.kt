/*
 * Holds the path, bearer token, HTTP method and optional body for one API call.
 */
package com.pelvania.mobile.network

data class AuthorizedRequest(
    val path: String,
    val accessToken: String,
    val method: String = "GET",
    val body: String? = null,
)
