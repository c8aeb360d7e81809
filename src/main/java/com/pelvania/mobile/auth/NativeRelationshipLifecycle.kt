/*
 * Every lifecycle field is a nullable string that defaults to null, so an instance can be built
 * with no arguments.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipLifecycle(
    val epoch: String? = null,
    val capabilitySnapshotId: String? = null,
    val relationPetId: String? = null,
    val privatePetId: String? = null,
    val endedAt: String? = null,
)
