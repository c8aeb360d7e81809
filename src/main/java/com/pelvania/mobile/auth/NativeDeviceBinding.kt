package com.pelvania.mobile.auth

/**
 * 单端绑定状态。
 */
data class NativeDeviceBinding(
    val id: String,
    val endpointId: String,
    val accountId: String? = null,
    val spaceId: String? = null,
    val alias: String? = null,
    val bindingMode: String? = null,
    val notificationPolicy: String? = null,
    val isPrimaryForSpace: Boolean? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
