/*
 * Defines how launch tokens are issued for an action identity, reserved, consumed or released
 * against an expected identity, and revoked per identity.
 */
package com.pelvania.mobile.call

interface CallActionLaunchTokenStore {
    fun issue(actionIdentity: String): String

    fun reserve(token: String, expectedIdentity: String?): Boolean

    fun consume(token: String, expectedIdentity: String?): Boolean

    fun release(token: String, expectedIdentity: String?): Boolean
    fun revokeIdentity(actionIdentity: String): Int

    /**
     * The default wraps revokeIdentity's count and reports durable as true without persisting
     * anything itself.
     */
    fun revokeIdentityDurably(actionIdentity: String): CallActionLaunchTokenRevocation =
        CallActionLaunchTokenRevocation(
            removedCount = revokeIdentity(actionIdentity),
            durable = true,
        )
}
