/*
 * Holds the process-wide stores and coordinators that activities and services reach through the
 * application, each built lazily on first access. onCreate publishes the notification coordinator
 * to a static, wires comfort-voucher push events into the response coordinator, starts the push
 * notifier, begins counting started activities for foreground state and builds memory governance
 * in the background. Foreground flags and memory callbacks go to governance once it exists. The
 * native call runtime is held under a lock so that only the first installer's instance is kept.
 */
package com.pelvania.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.call.NativeCallRuntime
import com.pelvania.mobile.coupon.ComfortVoucherCallBindingStore
import com.pelvania.mobile.coupon.ComfortVoucherEventHandlingResult
import com.pelvania.mobile.coupon.ComfortVoucherInventoryCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherRepository
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherResponseScope
import com.pelvania.mobile.coupon.ComfortVoucherResponseStore
import com.pelvania.mobile.handbook.journal.SharedJournalRepository
import com.pelvania.mobile.memory.PelvaniaMemoryGovernance
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.push.PelvaniaChatUnreadStore
import com.pelvania.mobile.push.PelvaniaNotificationCoordinator
import com.pelvania.mobile.push.PelvaniaPushNotifier
import com.pelvania.mobile.push.SharedPreferencesPelvaniaNotificationIdRegistry
import com.pelvania.mobile.push.toComfortVoucherEvent
import com.pelvania.mobile.session.SessionMirrorStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application-scoped dependencies shared by lifecycle owned surfaces.
 */
class PelvaniaApplication : Application() {
    val sharedJournalRepository: SharedJournalRepository by lazy {
        SharedJournalRepository.fromContext(applicationContext)
    }

    val notificationCoordinator: PelvaniaNotificationCoordinator by lazy {
        PelvaniaNotificationCoordinator(
            unreadStore = PelvaniaChatUnreadStore.fromContext(applicationContext),
        )
    }

    /** The one notification id registry of the process: the push notifier posts and the push controller cancels by its ids. */
    val pushNotificationIdRegistry: SharedPreferencesPelvaniaNotificationIdRegistry by lazy {
        SharedPreferencesPelvaniaNotificationIdRegistry.fromContext(applicationContext)
    }

    /**
     * Used only by currentComfortVoucherScope, where the native session's account id is preferred
     * over the mirror's.
     */
    private val comfortVoucherSessionStore: NativeAuthSessionStore by lazy {
        NativeAuthSessionStore(SessionMirrorStore.fromContext(applicationContext))
    }

    /**
     * Read again on every scope computation, so each scope reflects the mirror's state at the
     * moment of the call.
     */
    private val comfortVoucherAppMirrorStore: AppMirrorStore by lazy {
        AppMirrorStore.fromContext(applicationContext)
    }

    /**
     * The scope provider is a function reference, so the coordinator asks for the current scope on
     * each use instead of capturing one at construction.
     */
    val comfortVoucherInventoryCoordinator: ComfortVoucherInventoryCoordinator by
        lazy {
        ComfortVoucherInventoryCoordinator(
            dataSource = ComfortVoucherRepository.fromContext(applicationContext),
            scopeProvider = ::currentComfortVoucherScope,
        )
    }

    val comfortVoucherResponseStore: ComfortVoucherResponseStore by lazy {
        ComfortVoucherResponseStore.fromContext(applicationContext)
    }

    /**
     * First access also builds the response store and inventory coordinator through their own
     * lazies, so both coordinators share one inventory coordinator and one scope source.
     */
    val comfortVoucherResponseCoordinator:
        ComfortVoucherResponseCoordinator by lazy {
            ComfortVoucherResponseCoordinator(
                responseStore = comfortVoucherResponseStore,
                inventoryCoordinator = comfortVoucherInventoryCoordinator,
                callBindingStore =
                    ComfortVoucherCallBindingStore.fromContext(
                        applicationContext,
                    ),
                scopeProvider = ::currentComfortVoucherScope,
            )
        }

    /**
     * Written by the background init coroutine and read by memory callbacks on other threads; it
     * stays null until construction succeeds, so trim and low-memory callbacks before then are
     * dropped.
     */
    @Volatile
    private var memoryGovernance: PelvaniaMemoryGovernance? = null
    /**
     * Not volatile: every read and write goes through synchronized on nativeCallRuntimeLock, which
     * gives the needed visibility.
     */
    private var nativeCallRuntime: NativeCallRuntime? = null
    private val nativeCallRuntimeLock = Any()
    /**
     * SupervisorJob means one failing cleanup job does not cancel the scope or other cleanup jobs.
     */
    private val nativeCallRuntimeScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val memoryGovernanceInitScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal fun nativeCallRuntimeOrNull(): NativeCallRuntime? =
        synchronized(nativeCallRuntimeLock) { nativeCallRuntime }

    /**
     * Atomically publishes the one process-level call owner. A late duplicate is
     * not installed and does not replace the existing runtime.
     *
     * @param runtime New runtime instance that has not yet been exposed outside
     * this synchronized block.
     * @return Installed runtime.
     */
    internal fun installNativeCallRuntime(
        runtime: NativeCallRuntime,
    ): NativeCallRuntime =
        synchronized(nativeCallRuntimeLock) {
            // When a runtime already exists it is returned and the argument is dropped, so a
            // caller that lost the race must continue with the returned instance rather than its
            // own.
            nativeCallRuntime ?: runtime.also { installed ->
                nativeCallRuntime = installed
            }
        }

    /**
     * Returns null if there is no active space, if the epoch cannot be normalized, or if both
     * account ids are blank. Example: session account "  " and mirror account " a1 " give "a1".
     */
    fun currentComfortVoucherScope(): ComfortVoucherResponseScope? {
        val mirror = comfortVoucherAppMirrorStore.read()
        val rsid = mirror.activeRelationshipSpaceIdOrNull() ?: return null
        val epoch = normalizeRelationshipLifecycleEpoch(
            mirror.relationshipLifecycleEpoch,
        ) ?: return null
        // Prefer the native session's account id; fall back to the mirror's
        // when the session is missing or its account id is blank.
        val accountId = comfortVoucherSessionStore.read()?.accountId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: mirror.accountId.trim().takeIf(String::isNotEmpty)
                ?: return null
        // A blank or missing capability snapshot id becomes null and does not reject the scope.
        return ComfortVoucherResponseScope(
            accountId = accountId,
            spaceId = rsid,
            lifecycleEpoch = epoch,
            capabilitySnapshotId =
                mirror.relationshipCapabilitySnapshotId
                    ?.trim()
                    ?.takeIf(String::isNotEmpty),
        )
    }

    /**
     * Runs call-boundary cleanup on the call runtime's IO scope without
     * blocking the caller.
     *
     * @param block Cleanup work to run.
     * @return The launched job.
     */
    internal fun launchNativeCallBoundaryCleanup(
        block: suspend () -> Unit,
    ): Job =
        nativeCallRuntimeScope.launch {
            block()
        }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Does nothing until background initialization has assigned governance.
        memoryGovernance?.onTrimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        memoryGovernance?.onLowMemory()
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so the companion's notificationCoordinator() returns this instance for the
        // rest of startup.
        activeNotificationCoordinator = notificationCoordinator
        // An envelope that cannot be turned into an event is reported as DURABLE_QUARANTINED
        // without reaching the coordinator; otherwise the coordinator's handling result is
        // returned.
        notificationCoordinator.bindComfortVoucherHandler { session, envelope ->
            val event = envelope.toComfortVoucherEvent(session)
                ?: return@bindComfortVoucherHandler ComfortVoucherEventHandlingResult.DURABLE_QUARANTINED
            comfortVoucherResponseCoordinator.handleEvent(event)
        }
        // Any failure while setting up the notifier is swallowed, so startup goes on without it.
        runCatching {
            PelvaniaPushNotifier(applicationContext, notificationIdRegistry = pushNotificationIdRegistry).initialize()
        }
        // The app is in the foreground while any of its activities is started: the first to start and
        // the last to stop report it, so an activity over another (camera, scanner) is no background.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Example: A starts (0→1, foregrounded), B starts over it (1→2), A stops (2→1, no
            // change), B stops (1→0, backgrounded).
            private var startedActivities = 0
            override fun onActivityStarted(activity: Activity) { if (startedActivities++ == 0) notifyAppForegrounded() }
            override fun onActivityStopped(activity: Activity) { if (--startedActivities == 0) notifyAppBackgrounded() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // Called last and asynchronous, so governance may finish after activities have started;
        // the appForeground check in the coroutine covers that case.
        initializeMemoryGovernance()
    }

    private fun initializeMemoryGovernance() {
        val appContext: Context = applicationContext
        memoryGovernanceInitScope.launch {
            // The constructor runs on the Default dispatcher, off the main thread. On failure a
            // warning is logged and the app continues with both governance references null.
            runCatching { PelvaniaMemoryGovernance(appContext) }
                .onFailure { error ->
                    Log.w(
                        TAG,
                        "Memory governance is unavailable; continuing app startup.",
                        error,
                    )
                }
                .onSuccess { governance ->
                    memoryGovernance = governance
                    // The static is published before appForeground is read. A foreground signal
                    // that arrives earlier is seen in the flag, and one that arrives later reaches
                    // the governance directly, so none is missed, though one may be delivered
                    // twice.
                    activeMemoryGovernance = governance
                    if (appForeground) governance.onAppForeground()
                    governance.start()
                }
        }
    }

    companion object {
        private const val TAG = "PelvaniaApplication"
        /**
         * Static so that the companion's notify functions, which have no instance, can reach
         * governance.
         */
        @Volatile
        private var activeMemoryGovernance: PelvaniaMemoryGovernance? = null

        @Volatile
        private var activeNotificationCoordinator: PelvaniaNotificationCoordinator? = null

        /**
         * Null until onCreate or registerNotificationCoordinator has run.
         */
        fun notificationCoordinator(): PelvaniaNotificationCoordinator? =
            activeNotificationCoordinator

        /**
         * Installs the process-owned notification coordinator.
         *
         * @param coordinator Single process coordinator for notification state.
         */
        fun registerNotificationCoordinator(
            coordinator: PelvaniaNotificationCoordinator,
        ) {
            // The last writer wins and replaces whatever onCreate installed.
            activeNotificationCoordinator = coordinator
        }

        /** Whether the app is in the foreground; governance built later learns it when it starts. */
        @Volatile
        private var appForeground = false

        /**
         * The flag is written before forwarding, so governance finishing initialization at the
         * same time reads the updated value.
         */
        fun notifyAppBackgrounded() {
            appForeground = false
            activeMemoryGovernance?.onAppBackground()
        }

        fun notifyAppForegrounded() {
            appForeground = true
            activeMemoryGovernance?.onAppForeground()
        }
    }
}
