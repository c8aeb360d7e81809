/*
 * Keeps the callbacks of whichever host last bound, plus a bounded cache of relationship-call
 * header authorities, all guarded by one lock. A host calls bind to install its handlers and
 * unbind with the same instance to reset them to no-ops. Each notify or resolve method copies the
 * current handler under the lock and invokes it after releasing the lock, so host code never runs
 * while the lock is held. The authority cache and the auth client are not cleared by unbind, so
 * they outlive a host.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class NativeCallRuntimeCallbacks {
    private val lock = Any()
    /**
     * Compared by reference in unbind, so an older host that unbinds late cannot wipe handlers
     * installed by a newer host.
     */
    private var boundHost: Any? = null
    private var stateChanged: (NativeCallState) -> Unit = {}
    private var unexpectedDisconnect: () -> Unit = {}
    private var remoteCameraDisabled: () -> Unit = {}
    /**
     * Null rather than a no-op lambda, so resolveRelationshipCallHeaders can fail when no host is
     * bound instead of returning empty headers.
     */
    private var relationshipCallHeaders: ((NativeAuthSessionSnapshot, String) -> Map<String, String>)? = null
    private var rememberRelationshipCallAuthority: (String, String, String, Map<String, String>) -> Unit = { _, _, _, _ -> }
    private var counterpartPresentation: () -> NativeCallCounterpartPresentation? = { null }
    /**
     * Replaced only when bind passes a non-null client and never reset by unbind, so the last
     * client stays available to requireNativeAuthApiClient after the host leaves.
     */
    private var nativeAuthApiClient: NativeAuthApiClient? = null
    private var sessionChanged: (NativeAuthSessionSnapshot) -> Unit = {}
    private var sessionInvalidated: (String?) -> Unit = {}
    private var terminalEvent: (String) -> Unit = {}
    private var coReadingControlSynced: suspend (NativeCoReadingControlSyncEvent) -> Unit = {}
    /**
     * Insertion-ordered, so the first key is the oldest. Re-putting an existing key keeps its
     * original position, which means an updated entry is still evicted as the oldest.
     */
    private val relationshipCallAuthorities = linkedMapOf<String, RelationshipCallAuthority>()

    /**
     * Every call replaces all handlers, and any optional parameter left out falls back to its
     * default. The last bind wins regardless of which host made it.
     */
    fun bind(
        host: Any,
        onStateChanged: (NativeCallState) -> Unit,
        onUnexpectedDisconnect: () -> Unit,
        onRemoteCameraDisabled: () -> Unit,
        relationshipCallHeaders: (NativeAuthSessionSnapshot, String) -> Map<String, String>,
        rememberRelationshipCallAuthority: (String, String, String, Map<String, String>) -> Unit,
        counterpartPresentation: () -> NativeCallCounterpartPresentation? = { null },
        nativeAuthApiClient: NativeAuthApiClient? = null,
        onSessionChanged: (NativeAuthSessionSnapshot) -> Unit = {},
        onSessionInvalidated: (String?) -> Unit = {},
        onTerminalEvent: (String) -> Unit = {},
        onCoReadingControlSynced: suspend (NativeCoReadingControlSyncEvent) -> Unit = {},
    ) {
        synchronized(lock) {
            boundHost = host
            stateChanged = onStateChanged
            unexpectedDisconnect = onUnexpectedDisconnect
            remoteCameraDisabled = onRemoteCameraDisabled
            this.relationshipCallHeaders = relationshipCallHeaders
            this.rememberRelationshipCallAuthority = rememberRelationshipCallAuthority
            this.counterpartPresentation = counterpartPresentation
            this.sessionChanged = onSessionChanged
            this.sessionInvalidated = onSessionInvalidated
            this.terminalEvent = onTerminalEvent
            this.coReadingControlSynced = onCoReadingControlSynced
            if (nativeAuthApiClient != null) {
                this.nativeAuthApiClient = nativeAuthApiClient
            }
        }
    }

    fun unbind(host: Any) {
        synchronized(lock) {
            if (boundHost !== host) return@synchronized
            boundHost = null
            stateChanged = {}
            unexpectedDisconnect = {}
            remoteCameraDisabled = {}
            relationshipCallHeaders = null
            rememberRelationshipCallAuthority = { _, _, _, _ -> }
            counterpartPresentation = { null }
            sessionChanged = {}
            sessionInvalidated = {}
            terminalEvent = {}
            coReadingControlSynced = {}
        }
    }

    fun notifyStateChanged(state: NativeCallState) {
        // Reading the field under the lock and calling it outside the lock is the pattern every
        // notify method uses. A handler swapped by a concurrent unbind still runs once with the
        // copy taken here.
        val callback = synchronized(lock) { stateChanged }
        callback(state)
    }

    fun notifyUnexpectedDisconnect() {
        val callback = synchronized(lock) { unexpectedDisconnect }
        callback()
    }

    fun notifyRemoteCameraDisabled() {
        val callback = synchronized(lock) { remoteCameraDisabled }
        callback()
    }

    fun notifySessionChanged(session: NativeAuthSessionSnapshot) {
        val callback = synchronized(lock) { sessionChanged }
        callback(session)
    }

    fun notifySessionInvalidated(noticeMessage: String?) {
        val callback = synchronized(lock) { sessionInvalidated }
        callback(noticeMessage)
    }

    fun notifyTerminalEvent(eventType: String) {
        val callback = synchronized(lock) { terminalEvent }
        callback(eventType)
    }

    /**
     * The suspend handler must be invoked outside synchronized, because Kotlin does not allow a
     * suspension point inside a critical section.
     */
    suspend fun notifyCoReadingControlSynced(event: NativeCoReadingControlSyncEvent) {
        val callback = synchronized(lock) { coReadingControlSynced }
        callback(event)
    }

    fun resolveRelationshipCallHeaders(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
    ): Map<String, String> {
        val headerProvider = synchronized(lock) { relationshipCallHeaders }
        // When no host is bound, requireNotNull throws IllegalArgumentException with the
        // host-exited message instead of calling a provider.
        return requireNotNull(headerProvider) {
            "当前通话宿主已退出，通话请求已安全停止。"
        }(session, callSessionId)
    }

    fun rememberRelationshipCallAuthority(
        accountId: String,
        callSessionId: String,
        spaceId: String,
        headers: Map<String, String>,
    ) {
        // An entry is cached only if all three ids are non-blank after trimming and the space-id
        // header matches the trimmed space id. For example, spaceId " s1 " with the header "s1" is
        // stored under spaceId "s1".
        val normalizedAccountId = accountId.trim()
        val normalizedCallSessionId = callSessionId.trim()
        val normalizedSpaceId = spaceId.trim()
        if (
            normalizedAccountId.isNotEmpty() &&
            normalizedCallSessionId.isNotEmpty() &&
            normalizedSpaceId.isNotEmpty() &&
            headers.isNotEmpty() &&
            headers["x-pelvania-relationship-space-id"]?.trim() == normalizedSpaceId
        ) {
            synchronized(lock) {
                relationshipCallAuthorities[
                    relationshipCallAuthorityKey(normalizedAccountId, normalizedCallSessionId),
                ] = RelationshipCallAuthority(
                    accountId = normalizedAccountId,
                    callSessionId = normalizedCallSessionId,
                    spaceId = normalizedSpaceId,
                    headers = headers.toMap(),
                )
                // With 32 entries, adding a 33rd new key removes exactly one entry, the first
                // inserted.
                while (relationshipCallAuthorities.size > MAX_RELATIONSHIP_CALL_AUTHORITIES) {
                    val oldestKey = relationshipCallAuthorities.keys.firstOrNull() ?: break
                    relationshipCallAuthorities.remove(oldestKey)
                }
            }
        }
        // The host callback receives the untrimmed arguments and runs even when validation
        // rejected the entry.
        val callback = synchronized(lock) { rememberRelationshipCallAuthority }
        callback(accountId, callSessionId, spaceId, headers)
    }

    fun resolveRememberedRelationshipCallHeaders(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        expectedSpaceId: String? = null,
    ): Map<String, String>? {
        // Returns null for a blank account or call session id, or for an unknown key. A blank or
        // null expectedSpaceId skips the space check entirely.
        val normalizedAccountId = session.accountId.trim()
        val normalizedCallSessionId = callSessionId.trim()
        val normalizedSpaceId = expectedSpaceId?.trim()?.takeIf(String::isNotEmpty)
        if (normalizedAccountId.isEmpty() || normalizedCallSessionId.isEmpty()) return null
        synchronized(lock) {
            val remembered = relationshipCallAuthorities[
                relationshipCallAuthorityKey(normalizedAccountId, normalizedCallSessionId),
            ] ?: return null
            // 身份或空间的任何不一致都必须终止恢复流程，不能回退到匿名或跨空间 headers。
            if (
                remembered.accountId != normalizedAccountId ||
                remembered.callSessionId != normalizedCallSessionId ||
                normalizedSpaceId?.let { remembered.spaceId != it } == true
            ) {
                return null
            }
            return remembered.headers
        }
    }

    fun forgetRelationshipCallAuthorityIfMatches(
        accountId: String?,
        callSessionId: String?,
        spaceId: String?,
        headers: Map<String, String>? = null,
    ) {
        // A null or blank id or space makes this a no-op. Null headers means the entry is removed
        // on a space match alone; otherwise the stored map must also be equal.
        val normalizedAccountId = accountId?.trim()?.takeIf(String::isNotEmpty) ?: return
        val normalizedCallSessionId = callSessionId?.trim()?.takeIf(String::isNotEmpty) ?: return
        val normalizedSpaceId = spaceId?.trim()?.takeIf(String::isNotEmpty) ?: return
        synchronized(lock) {
            val key = relationshipCallAuthorityKey(normalizedAccountId, normalizedCallSessionId)
            val remembered = relationshipCallAuthorities[key] ?: return
            if (
                remembered.spaceId == normalizedSpaceId &&
                (headers == null || remembered.headers == headers)
            ) {
                relationshipCallAuthorities.remove(key)
            }
        }
    }

    /**
     * The provider runs outside the lock and returns null by default when nothing is bound.
     */
    fun resolveCounterpartPresentation(): NativeCallCounterpartPresentation? {
        val provider = synchronized(lock) { counterpartPresentation }
        return provider()
    }

    fun requireNativeAuthApiClient(): NativeAuthApiClient {
        // Unlike resolveRelationshipCallHeaders, this throws IllegalStateException, and only if no
        // client was ever bound.
        return synchronized(lock) { nativeAuthApiClient }
            ?: throw IllegalStateException("当前通话宿主已退出，通话请求已安全停止。")
    }

    /**
     * Trims again, so keys match whether or not callers already trimmed, e.g. " a " and "b" give
     * "a|b".
     */
    private fun relationshipCallAuthorityKey(accountId: String, callSessionId: String): String =
        "${accountId.trim()}|${callSessionId.trim()}"

    /**
     * Holds trimmed ids and a copied header map, so a later lookup can compare the stored space id
     * against the one expected.
     */
    private data class RelationshipCallAuthority(
        val accountId: String,
        val callSessionId: String,
        val spaceId: String,
        val headers: Map<String, String>,
    )

    private companion object {
        // 记住的通话授权数量上限，超出时淘汰最早记录的授权。
        const val MAX_RELATIONSHIP_CALL_AUTHORITIES = 32
    }
}
