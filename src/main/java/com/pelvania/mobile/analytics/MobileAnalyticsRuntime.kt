/*
 * Gates analytics collection on an account session, on attestation and on user consent. A session
 * change raises a generation counter, reads consent off the calling thread, opens an analytics
 * session, marks the runtime ACTIVE and flushes events recorded earlier. All mutable state is
 * guarded by `lock`. Each asynchronous callback compares its captured generation with the current
 * one, so results from superseded requests are dropped. Foreground and background events are
 * forwarded to the lifecycle coordinator only while ACTIVE. Termination flushes the client before
 * collection is disabled.
 */
package com.pelvania.mobile.analytics

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.platform.sdk.analytics.AnalyticsClient
import com.platform.sdk.analytics.AnalyticsLifecycleCoordinator
import java.util.concurrent.CompletableFuture

class MobileAnalyticsRuntime(
    val client: AnalyticsClient,
    private val consentSource: MobileAnalyticsConsentSource,
    private val sessionOpener: MobileAnalyticsSessionOpener,
    private val attestationConfigured: Boolean,
    private val lifecycle: AnalyticsLifecycleCoordinator =
        AnalyticsLifecycleCoordinator(client),
) {
    private val lock = Any()
    /**
     * Raised by every session change and by every termination that gets past its early return. For
     * example, a consent read that captured 3 is ignored once a later change has moved this to 4.
     */
    private var generation = 0L
    private var currentAccountSession: NativeAuthSessionSnapshot? = null
    private var activeAccountId: String? = null
    /**
     * Tracks app visibility even while not ACTIVE, so that `applyConsent` can open the foreground
     * session once collection starts.
     */
    private var foreground = false
    /**
     * True only between a forwarded `lifecycle.onForeground` and its matching `onBackground`,
     * `endSession` or disable. It stops duplicate session opens.
     */
    private var foregroundSessionOpen = false
    private var terminationInFlight = false
    private var pendingOnboardingCompletion = false
    /**
     * Account for which the initial page was queued, so each account records it at most once.
     */
    private var initialPageAccountId: String? = null
    /**
     * Accounts that were current when a pending event was recorded. They are null if no session
     * existed then.
     */
    private var pendingOnboardingAccountId: String? = null
    private var pendingInitialPageId: String? = null
    private var pendingInitialPageAccountId: String? = null

    /**
     * Volatile so that `onNetworkAvailable` and the blank-page return in `recordInitialPage` can
     * read it without taking the lock.
     */
    @Volatile
    var status: MobileAnalyticsIntegrationStatus =
        MobileAnalyticsIntegrationStatus.WAITING_FOR_ACCOUNT
        private set

    fun onAccountSessionChanged(session: NativeAuthSessionSnapshot?): CompletableFuture<MobileAnalyticsIntegrationStatus> {
        if (session == null) return onAccountSessionTerminated("session_cleared", expired = false)

        val requestGeneration: Long
        synchronized(lock) {
            generation += 1
            requestGeneration = generation
            val previous = currentAccountSession
            // With no previous session, `previous?.accountId` is null, so any non-null incoming
            // account id counts as a change.
            val accountChanged = previous?.accountId != session.accountId
            currentAccountSession = session
            if (accountChanged) {
                // Example: onboarding recorded while waiting under account A is kept if A arrives
                // with nothing active, but dropped if B arrives. Events recorded with no session
                // have null ids, which `listOfNotNull` removes, so they never block preservation.
                val protectedAccountIds = listOfNotNull(
                    pendingOnboardingAccountId,
                    pendingInitialPageAccountId,
                )
                // Pending events survive only when they all belong to the incoming account.
                disableCollectionLocked(
                    preservePendingEvents = activeAccountId == null &&
                        protectedAccountIds.all { it == session.accountId },
                )
            }
            // The endpoint is set even when the account is unchanged and attestation is missing.
            client.setEndpointId(session.endpointId)
            // Without attestation, consent is never read and the status stays
            // ATTESTATION_UNAVAILABLE.
            if (!attestationConfigured) {
                disableCollectionLocked()
                return completed(updateStatus(MobileAnalyticsIntegrationStatus.ATTESTATION_UNAVAILABLE))
            }
        }

        // `handle` turns a failed read into null. It sets CONSENT_UNAVAILABLE only if this request
        // is still current. A null consent then resolves to whatever status is current.
        return readConsent(session)
            .handle { consent, throwable ->
                if (throwable != null) {
                    synchronized(lock) {
                        if (isCurrentLocked(requestGeneration, session)) {
                            disableCollectionLocked()
                            updateStatus(MobileAnalyticsIntegrationStatus.CONSENT_UNAVAILABLE)
                        }
                    }
                    null
                } else {
                    consent
                }
            }
            .thenCompose { consent ->
                if (consent == null) completed(status) else applyConsent(requestGeneration, session, consent)
            }
    }

    fun refreshConsent(): CompletableFuture<MobileAnalyticsIntegrationStatus> {
        // The `return` inside the inline `synchronized` exits `refreshConsent` itself. Otherwise
        // the stored snapshot goes through the full change path again and raises the generation.
        val session = synchronized(lock) {
            currentAccountSession
                ?: return completed(updateStatus(MobileAnalyticsIntegrationStatus.WAITING_FOR_ACCOUNT))
        }
        return onAccountSessionChanged(session)
    }

    fun onForeground(): CompletableFuture<*> {
        synchronized(lock) {
            foreground = true
            // When not ACTIVE, only the foreground flag is recorded. `applyConsent` forwards the
            // event later.
            if (status != MobileAnalyticsIntegrationStatus.ACTIVE || foregroundSessionOpen) {
                return completed(status)
            }
            foregroundSessionOpen = true
        }
        // The coordinator is called outside the lock.
        return lifecycle.onForeground()
    }

    fun onBackground(): CompletableFuture<*> {
        synchronized(lock) {
            foreground = false
            if (status != MobileAnalyticsIntegrationStatus.ACTIVE || !foregroundSessionOpen) {
                return completed(status)
            }
            foregroundSessionOpen = false
        }
        return lifecycle.onBackground()
    }

    fun onNetworkAvailable(): CompletableFuture<*> =
        if (status == MobileAnalyticsIntegrationStatus.ACTIVE) {
            lifecycle.onNetworkAvailable()
        } else {
            completed(status)
        }

    private fun readConsent(session: NativeAuthSessionSnapshot): CompletableFuture<MobileAnalyticsConsent> =
        CompletableFuture.supplyAsync { consentSource.current(session) }

    private fun applyConsent(
        requestGeneration: Long,
        session: NativeAuthSessionSnapshot,
        consent: MobileAnalyticsConsent,
    ): CompletableFuture<MobileAnalyticsIntegrationStatus> {
        synchronized(lock) {
            // A stale request changes nothing and reports the current status.
            if (!isCurrentLocked(requestGeneration, session)) return completed(status)
            if (!consent.analyticsGranted) {
                disableCollectionLocked()
                return completed(
                    updateStatus(
                        if (consent.revoked) {
                            MobileAnalyticsIntegrationStatus.CONSENT_REVOKED
                        } else {
                            MobileAnalyticsIntegrationStatus.CONSENT_DENIED
                        },
                    ),
                )
            }
            // The account is already active, so no new session is opened and `appStart` is not
            // repeated. Pending events are flushed and ACTIVE is reasserted.
            if (activeAccountId == session.accountId) {
                flushPendingAnalyticsEventsLocked()
                return completed(updateStatus(MobileAnalyticsIntegrationStatus.ACTIVE))
            }
            client.setEndpointId(session.endpointId)
            // Consent is applied to the client before the session opener runs.
            MobileAnalyticsIntegration.applyConsent(client, consent)
        }

        // The Boolean produced here tells the next stage whether this call must forward a
        // foreground event. An open failure yields false after setting SESSION_UNAVAILABLE.
        return sessionOpener.open(session)
            .handle { _, throwable ->
                synchronized(lock) {
                    if (!isCurrentLocked(requestGeneration, session)) return@handle false
                    if (throwable != null) {
                        disableCollectionLocked()
                        updateStatus(MobileAnalyticsIntegrationStatus.SESSION_UNAVAILABLE)
                        return@handle false
                    }
                    activeAccountId = session.accountId
                    // Sent every time an account becomes active through this path.
                    client.appStart(mapOf("launch_source" to "cold_start"))
                    MobileAnalyticsIntegration.bindLoginSession(client, session)
                    flushPendingAnalyticsEventsLocked()
                    // Covers an `onForeground` that returned early while not ACTIVE. Setting the
                    // flag under the lock stops a concurrent `onForeground` from opening a second
                    // session.
                    val openForegroundSession = foreground && !foregroundSessionOpen
                    if (openForegroundSession) foregroundSessionOpen = true
                    updateStatus(MobileAnalyticsIntegrationStatus.ACTIVE)
                    openForegroundSession
                }
            }
            .thenCompose { openForegroundSession: Boolean ->
                if (openForegroundSession) {
                    // A failure from the coordinator is swallowed, and the future resolves to the
                    // current status.
                    lifecycle.onForeground().handle { _, _ -> status }
                } else {
                    completed(status)
                }
            }
    }

    fun onAccountSessionTerminated(
        reason: String = "session_cleared",
        expired: Boolean = false,
    ): CompletableFuture<MobileAnalyticsIntegrationStatus> {
        val termGeneration: Long
        synchronized(lock) {
            // A repeated termination during the flush, with no newer session, returns at once,
            // without raising the generation again.
            if (terminationInFlight && currentAccountSession == null) return completed(status)
            // Raising the generation makes in-flight consent reads and session opens stale.
            generation += 1
            termGeneration = generation
            currentAccountSession = null
            pendingOnboardingCompletion = false
            pendingOnboardingAccountId = null
            pendingInitialPageId = null
            pendingInitialPageAccountId = null
            // Nothing is active, so collection is disabled at once and no flush is needed.
            if (activeAccountId == null || status != MobileAnalyticsIntegrationStatus.ACTIVE) {
                disableCollectionLocked()
                return completed(updateStatus(MobileAnalyticsIntegrationStatus.WAITING_FOR_ACCOUNT))
            }

            terminationInFlight = true
            if (foregroundSessionOpen) {
                client.endSession()
                foregroundSessionOpen = false
            }
            // Reports either an expiry or a plain clear with the given reason, then queues it for
            // the flush below.
            if (expired) {
                client.sessionExpired(reason, emptyMap())
            } else {
                client.clearAccountSession(reason, emptyMap())
            }
        }

        // The flush outcome, including failure, is ignored. Its completion only triggers the final
        // disable.
        return client.flushAsync()
            .handle { _, _ ->
                synchronized(lock) {
                    terminationInFlight = false
                    // If a session change or another termination happened during the flush, the
                    // generation differs and its newer state is left untouched.
                    if (generation == termGeneration) {
                        disableCollectionLocked()
                        updateStatus(MobileAnalyticsIntegrationStatus.WAITING_FOR_ACCOUNT)
                    } else {
                        status
                    }
                }
            }
    }

    /**
     * Tracked immediately when active. Otherwise it is held as pending, tagged with the current
     * session's account (null when there is none).
     */
    fun recordOnboardingCompleted(): MobileAnalyticsIntegrationStatus = synchronized(lock) {
        if (status == MobileAnalyticsIntegrationStatus.ACTIVE && activeAccountId != null) {
            client.track("onboarding_completed", emptyMap())
        } else {
            pendingOnboardingCompletion = true
            pendingOnboardingAccountId = currentAccountSession?.accountId
        }
        status
    }

    fun recordInitialPage(pageId: String): MobileAnalyticsIntegrationStatus {
        // Blank ids are ignored without taking the lock.
        if (pageId.isBlank()) return status
        return synchronized(lock) {
            val accountId = activeAccountId
            if (status != MobileAnalyticsIntegrationStatus.ACTIVE || accountId == null) {
                // A later call overwrites an earlier pending page.
                pendingInitialPageId = pageId.trim()
                pendingInitialPageAccountId = currentAccountSession?.accountId
                return status
            }
            // `initialPageAccountId` is set only if both events were queued, so a failed enqueue
            // allows a retry on the next call.
            if (initialPageAccountId != accountId) {
                val pageStart = client.pageStart(pageId.trim(), emptyMap())
                val featureEnter = client.featureEnter(pageId.trim(), emptyMap())
                if (pageStart.queued() && featureEnter.queued()) {
                    initialPageAccountId = accountId
                }
            }
            status
        }
    }

    /**
     * Both the generation and the account must still match.
     */
    private fun isCurrentLocked(requestGeneration: Long, session: NativeAuthSessionSnapshot): Boolean =
        generation == requestGeneration && currentAccountSession?.accountId == session.accountId

    /**
     * Caller must hold `lock`. It applies DENIED consent and resets all active state. Pending
     * events are saved first and restored only when preserving.
     */
    private fun disableCollectionLocked(preservePendingEvents: Boolean = false) {
        val pendingOnboarding = if (preservePendingEvents) pendingOnboardingCompletion else false
        val pendingOnboardingAccount = if (preservePendingEvents) pendingOnboardingAccountId else null
        val pendingInitialPage = if (preservePendingEvents) pendingInitialPageId else null
        val pendingInitialPageAccount = if (preservePendingEvents) pendingInitialPageAccountId else null
        MobileAnalyticsIntegration.applyConsent(client, MobileAnalyticsConsent.DENIED)
        activeAccountId = null
        foregroundSessionOpen = false
        pendingOnboardingCompletion = false
        pendingOnboardingAccountId = null
        pendingInitialPageId = null
        pendingInitialPageAccountId = null
        initialPageAccountId = null
        if (preservePendingEvents) {
            pendingOnboardingCompletion = pendingOnboarding
            pendingOnboardingAccountId = pendingOnboardingAccount
            pendingInitialPageId = pendingInitialPage
            pendingInitialPageAccountId = pendingInitialPageAccount
        }
    }

    /**
     * Caller must hold `lock`. Onboarding is tracked regardless of its account tag. The pending
     * page is cleared only once both events are queued, so a failed enqueue leaves it for a later
     * flush.
     */
    private fun flushPendingAnalyticsEventsLocked() {
        if (pendingOnboardingCompletion) {
            client.track("onboarding_completed", emptyMap())
            pendingOnboardingCompletion = false
            pendingOnboardingAccountId = null
        }
        val pageId = pendingInitialPageId
        val accountId = activeAccountId
        if (pageId != null && accountId != null && initialPageAccountId != accountId) {
            val pageStart = client.pageStart(pageId, emptyMap())
            val featureEnter = client.featureEnter(pageId, emptyMap())
            if (pageStart.queued() && featureEnter.queued()) {
                initialPageAccountId = accountId
                pendingInitialPageId = null
                pendingInitialPageAccountId = null
            }
        }
    }

    /**
     * Not synchronized itself. Every caller invokes it while holding `lock`.
     */
    private fun updateStatus(next: MobileAnalyticsIntegrationStatus): MobileAnalyticsIntegrationStatus {
        status = next
        return next
    }

    private fun <T> completed(value: T): CompletableFuture<T> = CompletableFuture.completedFuture(value)
}
