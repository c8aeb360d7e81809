/*
 * Groups account, endpoint, device and optional active-space identifiers as strings; every field
 * defaults to empty or null.
 */
package com.pelvania.mobile.home

data class HomeMirrorBinding(
    val accountId: String = "",
    val endpointId: String = "",
    val activeSpaceId: String? = null,
    val deviceBinding: String = "",
    val endpointSpaceBindingMode: String = "",
    val endpointSpaceBindingStatus: String = "",
    val activeSpaceType: String? = null
)
