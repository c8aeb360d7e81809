package com.pelvania.mobile.lifecapsule

/**
 * Defaults give a WELCOME state with blank names, no session, selection or open detail, an empty
 * capsule and draft, and no status.
 */
data class LifeCapsuleState(
    val route: LifeCapsuleRoute = LifeCapsuleRoute.WELCOME,
    val selfDisplayName: String = "",
    val partnerDisplayName: String = "",
    val relationshipTitleInput: String = "",
    val authSession: com.pelvania.mobile.auth.NativeAuthSessionSnapshot? = null,
    val selectedLogId: String? = null,
    val deletedRemoteClipIds: Set<String> = emptySet(),
    val capsule: LifeCapsuleCapsule = emptyLifeCapsuleCapsule(),
    val draft: LifeCapsuleDraft = LifeCapsuleDraft(),
    val statusMessage: String? = null,
    val activeDetailLogId: String? = null,
)
