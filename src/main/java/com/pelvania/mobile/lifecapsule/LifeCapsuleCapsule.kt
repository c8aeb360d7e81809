/*
 * Bundles a relationship title and subtitle with self and partner members and day logs.
 */
package com.pelvania.mobile.lifecapsule

data class LifeCapsuleCapsule(
    val relationshipTitle: String,
    val subtitle: String,
    val selfMember: LifeCapsuleMember,
    val partnerMember: LifeCapsuleMember,
    val logs: List<LifeCapsuleDayLog>
)
