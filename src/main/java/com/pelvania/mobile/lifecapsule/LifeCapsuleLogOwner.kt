/*
 * Names a log's owner by member id, account id, both, or neither.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleLogOwner(
    val memberId: String? = null,
    val accountId: String? = null,
)
