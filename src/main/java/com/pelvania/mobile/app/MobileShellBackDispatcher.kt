/*
 * Decides whether a back gesture goes to a registered in-app handler or to the shell, and tracks
 * at most one open session at a time. Callers register handlers per owner. beginTransaction pins
 * the top-ranked owner, or the shell, until finish clears it. Progress, dispatch and ownership
 * queries accept only that active session. Progress and terminal states go to the internal or the
 * shell progress bridge. State is guarded by the instance monitor, and handlers and routeBack
 * callbacks run outside it.
 */
package com.pelvania.mobile.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MobileShellBackDispatcher {
    /**
     * Map equality decides identity, so each owner has at most one registration and registering it
     * again replaces the old one.
     */
    private val handlers = linkedMapOf<Any, HandlerRegistration>()
    private var nextRegistrationOrder = 0L

    private var activeSession: MobileShellBackSession? = null
    private var activeOwner: Any? = null
    private var activeTarget: MobileShellBackTarget? = null
    private var nextSessionGeneration = 0L
    /**
     * Set only while invokeHandler runs a handler, so dispatchRouteBackFromActiveHandler can tell
     * whether it is being called from inside that handler.
     */
    private var dispatchingInternalOwner: Any? = null
    /**
     * Grows on every finish, so two terminal states that are otherwise equal still differ.
     */
    private var finishToken = 0L

    private val _hasInternalHandlers = MutableStateFlow(false)
    val hasInternalHandlers: StateFlow<Boolean> = _hasInternalHandlers.asStateFlow()

    private val _shellProgressBridge = MobileShellBackProgressBridge()
    val shellProgressBridge: MobileShellBackProgressBridge = _shellProgressBridge

    private val _internalProgressBridge = MobileShellBackProgressBridge()
    val internalProgressBridge: MobileShellBackProgressBridge = _internalProgressBridge

    @Synchronized
    fun register(
        owner: Any,
        enabled: Boolean,
        priority: Int = MobileShellBackPriority.ROUTE,
        ownership: MobileShellBackOwnership = MobileShellBackOwnership.MODAL_STATE_ONLY,
        handler: (hadProgress: Boolean) -> Boolean,
    ) {
        if (enabled) {
            val existing = handlers[owner]
            // Re-registering keeps the owner's original order. For example, A gets 1 and B gets 2;
            // when A re-registers it keeps 1, so at equal priority B still wins.
            val registrationOrder = existing?.registrationOrder ?: (nextRegistrationOrder + 1).also {
                nextRegistrationOrder = it
            }
            handlers[owner] = HandlerRegistration(priority, registrationOrder, ownership, handler)
        } else {
            handlers.remove(owner)
        }
        // Published after every change, so observers see false as soon as the last handler leaves.
        _hasInternalHandlers.value = handlers.isNotEmpty()
    }

    @Synchronized
    fun unregister(owner: Any) {
        handlers.remove(owner)
        _hasInternalHandlers.value = handlers.isNotEmpty()
    }

    @Synchronized
    fun beginTransaction(
        forceShell: Boolean = false,
        transactionId: Long = nextMobileNavigationTransactionId(),
    ): MobileShellBackSession {
        // While a session is open, it is returned unchanged, and forceShell and the new
        // transactionId are ignored until finish.
        activeSession?.let { return it }
        require(transactionId > 0L) { "Back transaction id must be positive." }
        // Highest priority wins; among equal priorities the latest registration wins.
        val owner = if (forceShell) {
            null
        } else {
            handlers.maxWithOrNull(
                compareBy<Map.Entry<Any, HandlerRegistration>> { it.value.priority }
                    .thenBy { it.value.registrationOrder },
            )?.key
        }
        activeOwner = owner
        val target = if (owner == null) MobileShellBackTarget.SHELL else MobileShellBackTarget.INTERNAL
        val session = MobileShellBackSession(
            target = target,
            generation = ++nextSessionGeneration,
            transactionId = transactionId,
        )
        activeSession = session
        activeTarget = target
        return session
    }

    @Synchronized
    fun adoptTransactionId(
        session: MobileShellBackSession,
        transactionId: Long,
    ): MobileShellBackSession {
        // A stale session is returned untouched, without validating the id.
        if (!isActive(session)) return session
        require(transactionId > 0L) { "Back transaction id must be positive." }
        if (session.transactionId == transactionId) return session
        return session.copy(transactionId = transactionId).also {
            // After the swap, holders of the old instance fail isActive, because sessions are
            // compared by equality.
            activeSession = it
        }
    }

    @Synchronized
    fun hasActiveTransaction(): Boolean = activeSession != null

    @Synchronized
    fun begin(forceShell: Boolean = false): MobileShellBackTarget =
        beginTransaction(forceShell).target

    private fun activeSessionFor(target: MobileShellBackTarget): MobileShellBackSession? =
        activeSession?.takeIf { it.target == target }

    private fun isActive(session: MobileShellBackSession): Boolean =
        activeSession == session

    @Synchronized
    fun updateProgress(session: MobileShellBackSession, progress: Float): Boolean {
        if (!isActive(session)) return false
        return publishProgress(session.target, progress)
    }

    /**
     * The lookup and the update take the lock separately, so a finish between them makes the
     * second step return false.
     */
    fun updateProgress(target: MobileShellBackTarget, progress: Float): Boolean {
        val session = synchronized(this) { activeSessionFor(target) } ?: return false
        return updateProgress(session, progress)
    }

    private fun publishProgress(target: MobileShellBackTarget, progress: Float): Boolean {
        if (activeTarget != target) return false
        if (target == MobileShellBackTarget.INTERNAL) {
            // Internal progress is published only for INTERNAL_PHYSICAL owners. It returns false
            // for other ownerships, or if the owner was unregistered after begin.
            val ownership = activeOwner?.let(handlers::get)?.ownership
            if (ownership != MobileShellBackOwnership.INTERNAL_PHYSICAL) return false
        }
        val transactionId = synchronized(this) { activeSession?.transactionId } ?: return false
        val state = MobileShellBackProgressState(
            progress = progress.coerceIn(0f, 1f),
            transactionId = transactionId,
        )
        return when (target) {
            MobileShellBackTarget.INTERNAL -> _internalProgressBridge.dispatch(state)
            else -> _shellProgressBridge.dispatch(state)
        }
    }

    fun dispatchInternal(session: MobileShellBackSession, hadProgress: Boolean): Boolean {
        // The handler is captured under the lock but invoked after it is released. It returns
        // false for a stale or shell session, or if the owner was unregistered since begin.
        val handler = synchronized(this) {
            if (!isActive(session) || session.target != MobileShellBackTarget.INTERNAL) return false
            val owner = activeOwner ?: return false
            val registration = handlers[owner] ?: return false
            owner to registration.handler
        }
        return invokeHandler(handler.first, handler.second, hadProgress)
    }

    fun dispatchInternal(hadProgress: Boolean): Boolean {
        val session = synchronized(this) { activeSessionFor(MobileShellBackTarget.INTERNAL) }
            ?: return false
        return dispatchInternal(session, hadProgress)
    }

    /**
     * Returns null unless called during the active internal owner's handler while that owner is
     * still registered. Otherwise it returns routeBack's result.
     */
    fun dispatchRouteBackFromActiveHandler(routeBack: () -> Boolean): Boolean? {
        val canRoute = synchronized(this) {
            val owner = dispatchingInternalOwner ?: return@synchronized false
            activeSession?.target == MobileShellBackTarget.INTERNAL &&
                activeOwner === owner &&
                owner in handlers
        }
        return if (canRoute) routeBack() else null
    }

    private fun invokeHandler(
        owner: Any,
        handler: (hadProgress: Boolean) -> Boolean,
        hadProgress: Boolean,
    ): Boolean {
        // Saves the outer value so that nested invocations restore the enclosing owner when they
        // unwind.
        val previousOwner = synchronized(this) {
            dispatchingInternalOwner.also { dispatchingInternalOwner = owner }
        }
        return try {
            handler(hadProgress)
        } finally {
            synchronized(this) {
                dispatchingInternalOwner = previousOwner
            }
        }
    }

    /**
     * Runs an owner's handler without a session, and only when that owner ranks highest by the
     * beginTransaction order. Returns null if the owner is unregistered or outranked.
     */
    fun dispatchRegisteredBack(owner: Any, hadProgress: Boolean = false): Boolean? {
        val registration = synchronized(this) {
            val current = handlers[owner] ?: return@synchronized null
            val highest = handlers.maxWithOrNull(
                compareBy<Map.Entry<Any, HandlerRegistration>> { it.value.priority }
                    .thenBy { it.value.registrationOrder },
            )
            // The identity check ensures the captured registration is the very entry that ranked
            // highest.
            current.takeIf { highest?.key === owner && highest.value === it }
        } ?: return null
        val handled = invokeHandler(owner, registration.handler, hadProgress)
        return synchronized(this) {
            // If the handler replaced or removed its own registration, the result is false even if
            // the handler reported it as handled.
            if (handlers[owner] !== registration) false else handled
        }
    }

    @Synchronized
    fun activeTargetDrivesPhysicalBackProgress(session: MobileShellBackSession): Boolean =
        isActive(session) &&
            session.target == MobileShellBackTarget.INTERNAL &&
            activeOwner?.let { handlers[it] }?.ownership ==
            MobileShellBackOwnership.INTERNAL_PHYSICAL

    @Synchronized
    fun activeInternalOwnership(session: MobileShellBackSession): MobileShellBackOwnership? =
        if (isActive(session) && session.target == MobileShellBackTarget.INTERNAL) {
            // Null if the owner was unregistered after the session began.
            activeOwner?.let { handlers[it]?.ownership }
        } else {
            null
        }

    @Synchronized
    fun activeTargetDrivesPhysicalBackProgress(target: MobileShellBackTarget): Boolean {
        val session = activeSessionFor(target) ?: return false
        return activeTargetDrivesPhysicalBackProgress(session)
    }

    /**
     * A stale session makes this a no-op. The state is built and the session cleared under the
     * lock, and the bridge is notified afterwards. With publishTerminalState false, the session is
     * cleared silently.
     */
    fun finish(session: MobileShellBackSession, completed: Boolean, publishTerminalState: Boolean = true) {
        val payload = synchronized(this) {
            if (!isActive(session)) return
            finishToken++
            val state = MobileShellBackProgressState(
                completed = completed,
                finishToken = finishToken,
                transactionId = session.transactionId,
            )
            activeSession = null
            activeTarget = null
            activeOwner = null
            state to session.target
        }
        if (publishTerminalState) {
            publishTerminalState(payload.second, payload.first)
        }
    }

    /**
     * Unlike the session overload, this one holds the monitor across the nested finish, so the
     * terminal state is dispatched while still locked.
     */
    fun finish(target: MobileShellBackTarget, completed: Boolean) {
        synchronized(this) {
            val session = activeSessionFor(target) ?: return
            finish(session, completed)
        }
    }

    private fun publishTerminalState(target: MobileShellBackTarget, state: MobileShellBackProgressState) {
        when (target) {
            MobileShellBackTarget.INTERNAL -> _internalProgressBridge.dispatch(state)
            else -> _shellProgressBridge.dispatch(state)
        }
    }

    /**
     * dispatchRegisteredBack compares instances by identity to detect that a registration was
     * replaced during a call.
     */
    private data class HandlerRegistration(
        val priority: Int,
        val registrationOrder: Long,
        val ownership: MobileShellBackOwnership,
        val handler: (hadProgress: Boolean) -> Boolean,
    )
}
