/*
 * Holds the settings for remote image requests: authority host, debug CA bytes, optional
 * Authorization header and scope key.
 */
package com.pelvania.mobile.records

internal data class LifeScreenRemoteImageConfig(
    val authorityHost: String?,
    val debugCaPem: ByteArray?,
    /** 私有图片请求的 Authorization 头。 */
    val authorizationHeader: String? = null,
    val scopeKey: String? = null
)
