/*
 * Ties a task and slot to a local file; localUri is empty when the URI conversion yields null.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootStagedCapture(
    val taskId: String,
    val key: CoShootSlotKey,
    val localFilePath: String
) {
    val localUri: String
        get() = coShootLocalVideoUriString(localFilePath).orEmpty()
}
