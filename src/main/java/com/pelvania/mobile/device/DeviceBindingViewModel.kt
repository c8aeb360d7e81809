package com.pelvania.mobile.device

fun releaseDeviceBindingFailureMessage(error: Exception): String {
    val message = error.message?.trim().orEmpty()
    // Messages sharing the fallback's prefix pass through trimmed; null or other text gets the
    // fallback.
    return if (message.startsWith("暂时")) message else "暂时无法完成设备绑定，请稍后再试。"
}

fun releaseBoundDevicesFailureMessage(error: Exception): String {
    val message = error.message?.trim().orEmpty()
    return if (message.startsWith("暂时")) message else "暂时无法刷新已连接设备，请稍后再试。"
}
