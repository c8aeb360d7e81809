/*
 * Holds one day's clips with its title, prompt and recap status; unless set otherwise, a log is a
 * double-participant standard capsule without owner IDs.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleDayLog(
    val id: String,
    val title: String,
    val relativeLabel: String,
    val prompt: String,
    val clips: List<LifeCapsuleClip>,
    val recapStatus: String,
    val participantMode: LifeCapsuleParticipantMode = LifeCapsuleParticipantMode.DOUBLE,
    val capsuleType: LifeCapsuleCapsuleType = LifeCapsuleCapsuleType.STANDARD,
    val ownerMemberId: String? = null,
    val ownerAccountId: String? = null,
    val privateLabel: String = "只限你和 TA",
)
