/*
 * Binds reads and writes to the complete native session scope captured at construction, so a
 * session that changes in the store meanwhile is ignored or rejected.
 */
package com.pelvania.mobile.auth

class NativeAuthSessionScopeBinding(
    private val store: NativeAuthSessionStore,
    expectedSession: NativeAuthSessionSnapshot?,
) {
    /**
     * Null when the expected session has no complete scope; in that case read returns null and
     * save fails.
     */
    private val expectedScope = expectedSession?.completeNativeSessionScopeOrNull()

    fun getAccountId(): String? = expectedScope?.accountId

    fun read(): NativeAuthSessionSnapshot? {
        val scope = expectedScope ?: return null
        val session = store.read() ?: return null
        return session.takeIf { it.completeNativeSessionScopeOrNull() == scope }
    }

    fun save(session: NativeAuthSessionSnapshot) {
        val scope = expectedScope
        check(scope != null && store.saveIfCurrentNativeSessionScope(scope, session)) {
            "当前登录状态已变化，请重新操作。"
        }
        // Re-reads the store to confirm the written tokens are now current; either check failing
        // throws IllegalStateException.
        val current = store.read()
        check(
            current != null &&
                current.completeNativeSessionScopeOrNull() == scope &&
                current.accessToken == session.accessToken &&
                current.refreshToken == session.refreshToken,
        ) { "当前登录状态已变化，请重新操作。" }
    }
}
