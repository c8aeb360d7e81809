/*
 * Defines the lifecycle contract for push launch tokens. `issue` returns a token tied to a
 * notification identity and to an optional account and session. `reserve`, `release`, `consume`
 * and `matches` then check a token against that identity and an optional expected session.
 * Revocation works by single token, by identity, by account, by account plus session, or for
 * everything outside one account, and each returns a count.
 */
package com.pelvania.mobile.push

/**
 * 记录推送跳转令牌的生命周期。
 */
interface PelvaniaPushLaunchTokenStore {
    fun issue(notificationIdentity: String, accountId: String? = null, sessionId: String? = null): String
    fun reserve(token: String, notificationIdentity: String, expectedSessionId: String? = null): Boolean
    fun release(token: String, notificationIdentity: String, expectedSessionId: String? = null): Boolean
    fun consume(token: String, notificationIdentity: String, expectedSessionId: String? = null): Boolean
    fun matches(token: String, notificationIdentity: String, expectedSessionId: String? = null): Boolean
    fun revoke(token: String): Boolean
    fun revokeIdentity(notificationIdentity: String): Int
    fun revokeAll(): Int
    /**
     * The default durable variants only wrap the plain count with a fixed `true` flag, so an
     * implementation must override them to report anything else.
     */
    fun revokeAllDurably(): PelvaniaPushLaunchTokenRevocation {
        return PelvaniaPushLaunchTokenRevocation(revokeAll(), true)
    }
    fun revokeForAccount(accountId: String): Int
    fun revokeForAccountDurably(accountId: String): PelvaniaPushLaunchTokenRevocation {
        return PelvaniaPushLaunchTokenRevocation(revokeForAccount(accountId), true)
    }
    fun revokeForAccountSession(accountId: String, sessionId: String): Int
    fun revokeForAccountSessionDurably(accountId: String, sessionId: String): PelvaniaPushLaunchTokenRevocation {
        return PelvaniaPushLaunchTokenRevocation(revokeForAccountSession(accountId, sessionId), true)
    }
    fun revokeOutsideAccount(accountId: String): Int
    fun revokeOutsideAccountDurably(accountId: String): PelvaniaPushLaunchTokenRevocation {
        return PelvaniaPushLaunchTokenRevocation(revokeOutsideAccount(accountId), true)
    }
}
