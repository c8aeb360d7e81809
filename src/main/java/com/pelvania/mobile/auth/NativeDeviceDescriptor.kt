package com.pelvania.mobile.auth

/**
 * 单端可见状态。
 */
data class NativeDeviceDescriptor(
    val id: String,
    val accountId: String? = null,
    val platform: String? = null,
    val displayName: String? = null,
    val websocketStatus: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
