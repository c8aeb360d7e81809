/*
 * Builds the key that separates Life Screen view model instances by account, space, lifecycle
 * epoch and capability snapshot, so a change in any of them gives a new key.
 */
package com.pelvania.mobile.records

internal fun lifeScreenViewModelKey(
    accountId: String?,
    relationshipSpaceId: String? = null,
    relationshipLifecycleEpoch: String? = null,
    relationshipCapabilitySnapshotId: String? = null,
): String {
    val account = accountId?.trim().orEmpty().ifEmpty { "guest" }
    val space = relationshipSpaceId?.trim().orEmpty()
        .ifEmpty { if (account == "guest") "unbound" else "personal" }
    val epoch = relationshipLifecycleEpoch?.trim().orEmpty()
        .ifEmpty { if (account == "guest" || !relationshipSpaceId.isNullOrBlank()) "unknown" else "none" }
    val snapshot = relationshipCapabilitySnapshotId
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !relationshipSpaceId.isNullOrBlank() }
    // For example, a null account gives life-screen:guest:unbound:unknown, an account a without a
    // space gives life-screen:a:personal:none, and a, s, e, c gives life-screen:a:s:e:c. The
    // snapshot is added only when a space is given.
    return buildString {
        append("life-screen:")
        append(account)
        append(':')
        append(space)
        append(':')
        append(epoch)
        snapshot?.let {
            append(':')
            append(it)
        }
    }
}
