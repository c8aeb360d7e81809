/*
 * Validation helpers for unpair attempts: normalized trims every field and rejects blank required
 * ones, and isValidFor builds on it and also checks that the attempt belongs to the given account.
 */
@file:JvmName("RelationshipUnpairAttemptStoreKt")

package com.pelvania.mobile.binding

/**
 * Throws IllegalArgumentException naming the first blank required field, in declaration order; a
 * blank relationshipBoundAt such as "  " becomes null instead of failing.
 */
internal fun RelationshipUnpairAttempt.normalized(): RelationshipUnpairAttempt =
    copy(
        accountId = accountId.trim().requiredUnpairAttemptValue("accountId"),
        relationshipSpaceId = relationshipSpaceId.trim().requiredUnpairAttemptValue("relationshipSpaceId"),
        relationshipLifecycleEpoch =
            relationshipLifecycleEpoch
                .trim()
                .requiredUnpairAttemptValue("relationshipLifecycleEpoch"),
        idempotencyKey = idempotencyKey.trim().requiredUnpairAttemptValue("idempotencyKey"),
        relationshipBoundAt = relationshipBoundAt?.trim()?.takeIf { it.isNotEmpty() },
    )

// Valid when it belongs to the given account and all required values are present.
internal fun RelationshipUnpairAttempt.isValidFor(accountId: String): Boolean =
    accountId.trim() == this.accountId.trim() &&
        runCatching { normalized() }.isSuccess

private fun String.requiredUnpairAttemptValue(field: String): String {
    require(isNotEmpty()) { "关系解除恢复状态缺少 $field。" }
    return this
}
