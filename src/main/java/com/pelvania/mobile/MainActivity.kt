/*
 * The app's one activity builds its stores, sign-in client, optional analytics, push loop and call
 * runtime, then renders the Compose shell. If start-up throws, it renders a fallback screen
 * instead. Most state changes pass through refreshMobileAppShellState: it moves the push loop to
 * the new session boundary, clears notifications that belong to a previous session, refreshes the
 * shell view model and starts relationship-retention hydration. The current session is read
 * through activeShellSession, which prefers the auth view model and falls back to the stored
 * session. The call runtime lives on PelvaniaApplication, and each new activity rebinds its
 * callbacks to itself. onStart starts the realtime loops and onDestroy stops them.
 */
package com.pelvania.mobile

import android.app.Activity
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect as AndroidRect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.MobileAppShellState
import com.pelvania.mobile.app.MobileAppShellViewModel
import com.pelvania.mobile.app.MobileChatRefreshCoordinator
import com.pelvania.mobile.app.applyListenBondVisibleSystemBars
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.analytics.MobileAnalyticsIntegration
import com.pelvania.mobile.analytics.MobileAnalyticsRuntime
import com.pelvania.mobile.analytics.MobileAnalyticsTracker
import com.pelvania.mobile.call.NativeCallViewModel
import com.pelvania.mobile.profile.PelvaniaProductProfileRepository
import com.pelvania.mobile.push.PelvaniaNotificationCoordinator
import com.pelvania.mobile.push.PelvaniaPushNotificationContracts
import com.pelvania.mobile.push.SharedPreferencesPelvaniaNotificationIdRegistry
import com.pelvania.mobile.push.SharedPreferencesPelvaniaPushLedger
import com.pelvania.mobile.push.notificationLaunchTokenIdentity
import com.pelvania.mobile.app.resolvePushNavigationTarget
import com.pelvania.mobile.app.MobileAppNavigationRequest
import com.pelvania.mobile.app.MobileAppNavigationTarget
import com.pelvania.mobile.app.MobileAppTab
import com.pelvania.mobile.app.RelationshipClosureRepository
import com.pelvania.mobile.app.RelationshipRetentionFeature
import com.pelvania.mobile.app.RelationshipRetentionPhase
import com.pelvania.mobile.app.RelationshipRetentionStore
import com.pelvania.mobile.auth.AuthSessionRepository
import com.pelvania.mobile.auth.AuthSessionViewModel
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.PendingSessionRevokeStore
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.binding.RelationshipBindingMirrorState
import com.pelvania.mobile.call.CallActionLaunchTokenStore
import com.pelvania.mobile.call.CallNotificationContracts
import com.pelvania.mobile.call.IncomingCallActionHandlingResult
import com.pelvania.mobile.call.IncomingCallNotificationActionHandler
import com.pelvania.mobile.call.NotificationIncomingCallUiPresenter
import com.pelvania.mobile.call.buildCallActionLaunchTokenIdentity
import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.call.NativeCallCounterpartPresentation
import com.pelvania.mobile.call.NativeCallRealtimeController
import com.pelvania.mobile.call.NativeCallRepository
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks
import com.pelvania.mobile.call.NativeCallState
import com.pelvania.mobile.call.NativeCallUiState
import com.pelvania.mobile.call.RtcClientBridge
import com.pelvania.mobile.call.SharedPreferencesCallActionLaunchTokenStore
import com.pelvania.mobile.chat.AndroidCoReadingAudioRecorder
import com.pelvania.mobile.chat.ChatRepository
import com.pelvania.mobile.chat.FileCoReadingDraftStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.onboarding.PelvaniaAdoptionPersonality
import com.pelvania.mobile.onboarding.PelvaniaAdoptionStore
import com.pelvania.mobile.profile.ProfileSettingsRepository
import com.pelvania.mobile.push.PelvaniaPushPresentationCleanupCoordinator
import com.pelvania.mobile.push.PelvaniaPushRealtimeController
import com.pelvania.mobile.push.PelvaniaPushVisibleChat
import com.pelvania.mobile.push.SharedPreferencesPelvaniaPushLaunchTokenStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.File
import java.util.UUID
import com.pelvania.mobile.call.NativeCallRuntime
import com.pelvania.mobile.call.resolveNativeCallCounterpartPresentation
import com.pelvania.mobile.call.IncomingCallNotifier
import com.pelvania.mobile.call.CallForegroundService
import com.pelvania.mobile.call.NativeCallSignalingSocketClient
import com.pelvania.mobile.chat.CoReadingRepository
import com.pelvania.mobile.media.PermissionManager
import com.pelvania.mobile.app.closureIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import com.pelvania.mobile.plan.PelvaniaContractRepository

/**
 * Log tags. The start-up tag is also used for auth, avatar, history-audio and chat-send failures
 * later in this activity.
 */
private const val PELVANIA_STARTUP_TAG = "PelvaniaStartup"
private const val PELVANIA_SYSTEM_UI_TAG = "PelvaniaSystemUi"
private const val MOBILE_ANALYTICS_TAG = "PelvaniaAnalytics"
private const val PRODUCT_CLIENT_CONFIG_RETRY_COOLDOWN_MS = 60_000L
private const val RELATIONSHIP_MIRROR_SYNC_COOLDOWN_MS = 30_000L

/**
 * Makes the system bars transparent and picks their icon shade from the theme. The effect is keyed
 * on the view and on the dark flag, so it runs again whenever the theme switches between light and
 * dark.
 */
@Composable
internal fun ListenBondSystemBars() {
    val colors = rememberListenBondColors()
    val view = LocalView.current

    DisposableEffect(view, colors.isDark) {
        // If the view's context is not itself an Activity (a wrapper context, say), nothing is
        // applied and the effect disposes as a no-op.
        val activity = view.context as? Activity ?: return@DisposableEffect onDispose { }
        // Any failure here, including a null window hitting the !! below, is logged rather than
        // thrown out of composition.
        runCatching {
            val window = activity.window!!
            applyListenBondVisibleSystemBars(window, view)
            window.setSoftInputMode(nativeAppSoftInputMode())
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // The navigation-bar divider colour only exists from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = Color.TRANSPARENT
            }
            // Contrast enforcement exists from API 29. Turning it off stops the system drawing its
            // own scrim behind the transparent bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                window.isStatusBarContrastEnforced = false
                @Suppress("DEPRECATION")
                window.isNavigationBarContrastEnforced = false
            }
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A light appearance means dark icons, so it is chosen when the theme is not dark.
            insetsController.isAppearanceLightStatusBars = !colors.isDark
            insetsController.isAppearanceLightNavigationBars = !colors.isDark
        }.onFailure { error ->
            Log.w(PELVANIA_SYSTEM_UI_TAG, "Unable to sync system bar appearance", error)
        }
        // There is nothing to undo; the next run of the effect overwrites the window settings.
        onDispose { }
    }
}

/**
 * Resize mode makes the window shrink when the soft keyboard opens, so content above the keyboard
 * stays reachable.
 */
fun nativeAppSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

/**
 * The app's single activity. onCreate builds the runtime (stores, repositories, view models and
 * the call runtime) from the small parts beside it, then shows
 * MainActivityRootContent, or StartupFallbackScreen when start-up fails.
 */
class MainActivity : ComponentActivity() {
    /**
     * The lateinit fields are assigned in initializeAfterCreate. If start-up failed before
     * reaching one, reading it throws UninitializedPropertyAccessException, which is why several
     * callers wrap their work in runCatching.
     */
    internal lateinit var runtimeConfigProvider: RuntimeConfigProvider
    internal lateinit var nativeAuthSessionStore: NativeAuthSessionStore
    /**
     * Stays null until start-up opens the store; rememberSessionMirrorRevision reads it through a
     * safe call.
     */
    internal var sessionMirrorStore: SessionMirrorStore? = null
    internal lateinit var appMirrorStore: AppMirrorStore
    private lateinit var authSessionRepository: AuthSessionRepository
    internal lateinit var authSessionViewModel: AuthSessionViewModel
    /**
     * Obtained through viewModels(), so it outlives configuration changes. The auth and call view
     * models below are built fresh for each activity instance.
     */
    internal val mobileAppShellViewModel: MobileAppShellViewModel by viewModels()
    internal lateinit var nativeCallViewModel: NativeCallViewModel
    internal lateinit var nativeCallRepository: NativeCallRepository
    internal lateinit var callStateStore: CallStateStore
    internal lateinit var rtcClientBridge: RtcClientBridge
    internal lateinit var nativeCallRealtimeController: NativeCallRealtimeController
    private lateinit var signalingSocketClient: NativeCallSignalingSocketClient
    private lateinit var pushLaunchTokenStore: SharedPreferencesPelvaniaPushLaunchTokenStore
    internal lateinit var pushRealtimeController: PelvaniaPushRealtimeController
    private lateinit var pushPresentationCleanupCoordinator: PelvaniaPushPresentationCleanupCoordinator
    internal lateinit var callActionLaunchTokenStore: CallActionLaunchTokenStore
    private lateinit var incomingCallNotificationActionHandler: IncomingCallNotificationActionHandler
    internal lateinit var relationshipClosureRepository: RelationshipClosureRepository
    internal lateinit var relationshipRetentionStore: RelationshipRetentionStore
    internal lateinit var profileSettingsRepository: ProfileSettingsRepository
    internal lateinit var coReadingRecorder: AndroidCoReadingAudioRecorder
    internal lateinit var coReadingDraftStore: FileCoReadingDraftStore
    /**
     * Resolved on first access and kept; it is the coordinator's own chat refresh coordinator.
     */
    internal val mobileChatRefreshCoordinator: MobileChatRefreshCoordinator by lazy { notificationCoordinator.chatRefreshCoordinator }
    internal var mobileAnalyticsRuntime: MobileAnalyticsRuntime? = null
    internal var nativeRegistrationInFlight = false
    internal var rtcRecoveryJob: Job? = null
    /**
     * scheduleRtcRecovery passes this count plus one to handleUnexpectedRtcDisconnect.
     */
    internal var rtcRecoveryAttemptCount = 0
    /**
     * The running retention-hydration job and its key, written as "scopeKey|closureStableKey".
     * hydrateRelationshipRetention uses them to avoid starting a second job for the same key while
     * one is still active.
     */
    internal var relationshipRetentionHydrationJob: Job? = null
    internal var relationshipRetentionHydrationJobKey: String? = null
    /**
     * The trimmed account id that must pass through adoption before the shell opens.
     * refreshMobileAppShellState compares it with the session's trimmed account id.
     */
    private var adoptionPendingAccountId: String? = null
    private lateinit var adoptionStore: PelvaniaAdoptionStore
    /**
     * The session mirror's updatedAtEpochMs as it was when rememberSessionMirrorRevision last ran;
     * it stays null if the store or its snapshot was missing.
     */
    private var rememberedSessionMirrorRevision: Long? = null
    /**
     * Compose state that is passed into the root content. Each increment changes that input and so
     * recomposes the root.
     */
    private val callRefreshNonce = mutableIntStateOf(0)
    internal val callPermissionManager = PermissionManager(this)
    /**
     * Kept within 0 to 1 by updateWorkshopSlider and set back to 0 when the transition finishes.
     */
    private var workshopSliderProgress = 0f
    /**
     * At most one history player exists at a time: it is released before a new one is made, and
     * again in onDestroy.
     */
    private var historyAudioPlayer: MediaPlayer? = null
    /**
     * The account the photo picker was opened for. It is taken and cleared as soon as the picker
     * returns.
     */
    private var pendingAvatarAccountId: String? = null

    /**
     * Registered during field initialisation, as activity-result launchers must be registered
     * before the activity starts. The pending account is cleared before the null check, so a
     * cancelled pick (null uri) leaves nothing behind.
     */
    private val avatarPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            val accountId = pendingAvatarAccountId
            pendingAvatarAccountId = null
            if (uri != null && accountId != null) uploadAvatar(accountId, uri)
        }

    /**
     * Looked up on every access: first the application's own coordinator, then the static
     * accessor. If neither exists it throws IllegalStateException.
     */
    internal val notificationCoordinator: PelvaniaNotificationCoordinator
        get() = (application as? PelvaniaApplication)?.notificationCoordinator
            ?: PelvaniaApplication.notificationCoordinator()
            ?: error("No notification coordinator")

    /**
     * Read from the coordinator each time, so it is never cached here.
     */
    internal val chatUnreadCount: Int
        get() = notificationCoordinator.unreadCount()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app draws edge to edge, which is what the transparent bars set in
        // ListenBondSystemBars depend on.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A start-up failure is caught and logged, so the activity can still show content.
        val started = runCatching { initializeAfterCreate() }
            .onFailure { error -> Log.e(PELVANIA_STARTUP_TAG, "Start-up failed", error) }
            .isSuccess
        // Content is set either way. Without a runtime, the fallback screen is shown.
        setContent {
            ListenBondTheme {
                if (started) RootContent() else StartupFallbackScreen(this)
            }
        }
        // The launch intent's call action and push tap are handled only after a successful start,
        // because both need the stores built during start-up.
        if (started) handleIncomingCallNotificationAction(intent)
        if (started) handlePushNotificationTap(intent)
    }

    /**
     * A notification tapped while this activity already exists arrives here instead of in
     * onCreate, and is handled the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingCallNotificationAction(intent)
        handlePushNotificationTap(intent)
    }

    /** A tapped push notification: its launch token is reserved and its target queued for the shell to open. */
    private fun handlePushNotificationTap(intent: Intent?) {
        // A push intent without a launch token or a notification identity is ignored.
        val token = intent?.getStringExtra(PelvaniaPushNotificationContracts.EXTRA_PUSH_LAUNCH_TOKEN) ?: return
        val identity = intent.getStringExtra(PelvaniaPushNotificationContracts.EXTRA_PUSH_NOTIFICATION_IDENTITY) ?: return
        val sessionId = intent.getStringExtra(PelvaniaPushNotificationContracts.EXTRA_PUSH_SESSION_ID)
        // Reads the push payload extras, each stored under the key "pelvania.push_" followed by
        // the field name.
        fun extra(name: String) = intent.getStringExtra("pelvania.push_$name")
        // If no navigation target can be resolved, the tap is dropped before any token is
        // reserved.
        val target = resolvePushNavigationTarget(extra("type"), extra("route"), extra("thread_id"), extra("message_id"), extra("conversation_mode")) ?: return
        // The token was issued for the notification's launch identity, which its extras spell out.
        val tokenIdentity = notificationLaunchTokenIdentity(
            extra("account_id"), identity, extra("route"), extra("type"), extra("thread_id"), extra("message_id"),
            extra("conversation_mode"), extra("space_id"), extra("event_id"), extra("clear_identity"), sessionId,
        )
        // If the store refuses the reservation, the tap is ignored. Navigation is requested only
        // for a token that reserve accepted; it is consumed in checkpointCommittedPushNavigation
        // once the shell commits the target.
        if (!pushLaunchTokenStore.reserve(token, tokenIdentity, sessionId)) return
        mobileAppShellViewModel.requestNavigation(MobileAppNavigationRequest(
            target, extra("account_id"), extra("space_id"), extra("event_id"), extra("clear_identity"), tokenIdentity, extra("type"),
            extra("route"), extra("thread_id"), extra("message_id"), extra("conversation_mode"), extra("space_id"), sessionId, token,
        ))
    }

    /**
     * Accept or decline from the incoming-call notification: its launch token is reserved, then
     * consumed once the action is handled, or released for another try.
     */
    private fun handleIncomingCallNotificationAction(intent: Intent?) {
        val action = intent?.getStringExtra(CallNotificationContracts.EXTRA_CALL_ACTION) ?: return
        // Guards an intent that arrives through onNewIntent after start-up failed, when the
        // handler was never built.
        if (!::incomingCallNotificationActionHandler.isInitialized) return
        val callSessionId = intent.getStringExtra(CallNotificationContracts.EXTRA_CALL_SESSION_ID)
        val accountId = intent.getStringExtra(CallNotificationContracts.EXTRA_CALL_ACCOUNT_ID)
        val spaceId = intent.getStringExtra(CallNotificationContracts.EXTRA_CALL_SPACE_ID)
        val actionNonce = intent.getStringExtra(CallNotificationContracts.EXTRA_CALL_ACTION_NONCE)
        val authSessionId = intent.getStringExtra(CallNotificationContracts.EXTRA_CALL_AUTH_SESSION_ID)
        // Missing long extras read as 0, and 0 is what goes into both the identity and the
        // handler.
        val canonicalVersion = intent.getLongExtra(CallNotificationContracts.EXTRA_CALL_CANONICAL_VERSION, 0L)
        val deadline = intent.getLongExtra(CallNotificationContracts.EXTRA_CALL_ACTION_DEADLINE_EPOCH_MS, 0L)
        val token = intent.getStringExtra(CallNotificationContracts.EXTRA_CALL_ACTION_LAUNCH_TOKEN) ?: return
        // The identity combines every field of the action. The same identity is passed to reserve,
        // consume and release, so a token only matches the exact action it was issued for.
        val identity = buildCallActionLaunchTokenIdentity(action, callSessionId, accountId, spaceId, actionNonce, canonicalVersion, deadline, authSessionId)
        if (!callActionLaunchTokenStore.reserve(token, identity)) return
        // Runs on lifecycleScope, so it is cancelled if the activity is destroyed mid-handling.
        lifecycleScope.launch {
            val result = incomingCallNotificationActionHandler.handle(
                action, callSessionId, accountId, spaceId, actionNonce, canonicalVersion, deadline, authSessionId,
            )
            // On success the token is spent and the ringing notification is cancelled. On any
            // other result the token is released, so the same notification action can be tried
            // again.
            if (result == IncomingCallActionHandlingResult.HANDLED) {
                callActionLaunchTokenStore.consume(token, identity)
                IncomingCallCanceller(IncomingCallNotifier(applicationContext, stateReader = CallStateReader(callStateStore)))()
            } else {
                CallLaunchTokenRelease(token, identity, this@MainActivity)()
            }
            // The call view model is refreshed after either outcome, so the screen reflects
            // whatever the handler did.
            nativeCallViewModel.refresh()
        }
    }

    /** The realtime loops (push and call events) poll on their controllers' own IO scopes while the activity lives; each start registers the contract early action. */
    override fun onStart() {
        super.onStart()
        // All three start in one runCatching. If one throws, for example because start-up failed
        // and a lateinit is unset, the ones after it are not started.
        runCatching { pushRealtimeController.start(); nativeCallRealtimeController.start(); signalingSocketClient.start() }
        // The early-action registration runs on IO, and any failure is dropped.
        lifecycleScope.launch(Dispatchers.IO) { runCatching { PelvaniaContractRepository.fromContext(applicationContext).registerEarlyAction("app_foreground_open") } }
    }

    override fun onDestroy() {
        // The history player is released before the loops stop, so no audio outlives the activity.
        stopHistoryRemoteAudio()
        // The loops stop here rather than in onStop, so they keep polling while the activity is in
        // the background.
        runCatching { pushRealtimeController.stop(); nativeCallRealtimeController.stop(); signalingSocketClient.stop() }
        super.onDestroy()
    }

    /** Builds the runtime; any failure here shows the start-up fallback instead of the app. */
    private fun initializeAfterCreate() {
        // Read first: the auth client, analytics and API client below all take values from it.
        runtimeConfigProvider = pelvaniaRuntimeConfigProvider()
        // A single mirror store backs both the auth session store and the secure store for pending
        // OTP attempts.
        val mirrorStore = SessionMirrorStore.fromContext(applicationContext)
        sessionMirrorStore = mirrorStore
        nativeAuthSessionStore = NativeAuthSessionStore(mirrorStore)
        appMirrorStore = AppMirrorStore.fromContext(applicationContext)
        adoptionStore = PelvaniaAdoptionStore.fromContext(applicationContext)
        relationshipRetentionStore = RelationshipRetentionStore.fromContext(applicationContext)
        profileSettingsRepository = ProfileSettingsRepository.fromContext(applicationContext)
        callActionLaunchTokenStore = SharedPreferencesCallActionLaunchTokenStore.fromContext(applicationContext)
        val endpointIdStore = EndpointIdStore.fromContext(applicationContext)
        val installationIdStore = InstallationIdStore.fromContext(applicationContext)
        val authClient = PlatformPelvaniaAuthClient(
            runtimeConfigProvider = RuntimeConfigReader(runtimeConfigProvider),
            endpointIdProvider = EndpointIdEnsurer(endpointIdStore),
            installationIdProvider = InstallationIdEnsurer(installationIdStore),
            httpClient = PelvaniaPlatformHttpClient(PlatformAccountAuthorityHostProvider(runtimeConfigProvider.read())),
            currentSessionReader = NativeAuthSessionReader(nativeAuthSessionStore),
            sessionSaver = NativeAuthSessionSaver(nativeAuthSessionStore),
            appVersionProvider = AppVersionProvider,
            pendingOtpAttemptStore = mirrorStore.requireSecureTokenStore(),
        )
        val productProfileRepository = PelvaniaProductProfileRepository.fromContext(applicationContext, ProfileRuntimeConfigReader(runtimeConfigProvider))
        authSessionRepository = AuthSessionRepository.fromApiClient(
            sessionStore = nativeAuthSessionStore,
            platformPelvaniaAuthClient = authClient,
            pendingSessionRevokeStore = PendingSessionRevokeStore.fromContext(applicationContext),
            endpointIdStore = endpointIdStore,
            productProfileUpdateCall = { session, nickname, avatarUrl, gender, birthDate ->
                productProfileRepository.updatePelvaniaProfileAfterCreate(session, nickname.orEmpty(), avatarUrl, gender, birthDate)
            },
            productProfileGetCall = PelvaniaProductProfileGetter(productProfileRepository),
        )
        authSessionViewModel = AuthSessionViewModel(authSessionRepository)
        // Loads the persisted session into the view model before anything below calls
        // activeShellSession.
        authSessionViewModel.refreshFromStore()
        // Sends any session revoke left queued from an earlier run.
        flushQueuedSessionRevoke()
        // Analytics is optional: without it (no Android Keystore, say) the app runs on uncounted.
        mobileAnalyticsRuntime = runCatching {
            MobileAnalyticsIntegration.createRuntime(
                context = applicationContext,
                runtimeConfig = runtimeConfigProvider.read(),
                appVersion = AppVersionProvider(),
                httpClient = PelvaniaPlatformHttpClient(PlatformAccountAuthorityHostProvider(runtimeConfigProvider.read())),
                attestationProvider = null,
            )
        }.onFailure { error -> Log.w(MOBILE_ANALYTICS_TAG, "Analytics is unavailable", error) }
            .getOrNull()
            ?.also { runtime ->
                MobileAnalyticsTracker.bind(runtime.client)
                // The analytics runtime is told which session is active. When the result status is
                // null, the runtime's own status is logged instead.
                runtime.onAccountSessionChanged(activeShellSession())
                    .whenComplete { status, error -> AnalyticsStatusLogger(status ?: runtime.status, error) }
            }
        // The base URL is read from the config on each call through the lambda, while the
        // authority host is fixed now.
        val apiClient = NativeAuthApiClient(
            baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
            authorityHostProvider = ApiAuthorityHostProvider(runtimeConfigProvider.read()),
            endpointIdProvider = EndpointIdEnsurer(endpointIdStore),
        )
        relationshipClosureRepository = RelationshipClosureRepository(apiClient)
        // Must come after the auth repository, which the call runtime's session refresher uses. It
        // also builds nativeCallViewModel, which RootContent reads.
        initializeCallRuntime(apiClient)
        pushRealtimeController = PelvaniaPushRealtimeController(
            currentSessionReader = ::activeShellSession,
            visibleChatReader = { VisiblePushChatReader(this)() ?: PelvaniaPushVisibleChat() },
            onVisibleMessageCreated = { threadId, messageId -> refreshVisibleChat(notificationCoordinator, threadId, messageId) },
            onUnreadChatMessage = { _, event ->
                notificationCoordinator.recordUnreadChat(event.threadId.orEmpty(), event)
                runOnUiThread { callRefreshNonce.intValue += 1 }
            },
            claimRealtimeEventsCall = { session, consumerId, topics, limit, leaseTtlSec ->
                claimPushRealtimeEvents(apiClient, session, consumerId, topics, limit, leaseTtlSec)
            },
            ackRealtimeEventsCall = { session, consumerId, claimToken, eventIds ->
                ackPushRealtimeEvents(apiClient, session, consumerId, claimToken, eventIds)
            },
            refreshSessionCall = { session -> refreshAuthSession(authSessionRepository, session) },
            sessionSaver = { session -> saveAuthSession(nativeAuthSessionStore, session) },
            ledger = SharedPreferencesPelvaniaPushLedger.fromContext(applicationContext),
            notificationIdRegistry = (application as? PelvaniaApplication)?.pushNotificationIdRegistry
                ?: SharedPreferencesPelvaniaNotificationIdRegistry.fromContext(applicationContext),
        )
        pushLaunchTokenStore = SharedPreferencesPelvaniaPushLaunchTokenStore.fromContext(applicationContext)
        // The coordinator keeps the previous account and session in its own private preferences,
        // and reconcile compares against that stored pair.
        pushPresentationCleanupCoordinator = PelvaniaPushPresentationCleanupCoordinator(
            clearAccountNotifications = { accountId -> clearAccountNotifications(pushRealtimeController, accountId) },
            revokeForAccount = PushLaunchTokenAccountRevoker(pushLaunchTokenStore),
            revokeAll = AllPushLaunchTokensRevoker(pushLaunchTokenStore),
            onCleanupFailure = PushCleanupFailureLogger,
            preferences = getSharedPreferences("pelvania_push_presentation_cleanup", MODE_PRIVATE),
            clearSessionNotifications = PushSessionNotificationsClearer(pushRealtimeController),
            revokeForAccountSession = PushLaunchTokenAccountSessionRevoker(pushLaunchTokenStore),
        )
        // A registration whose adoption was not finished before the app closed still goes to adoption.
        adoptionPendingAccountId = activeShellSession()?.takeIf(adoptionStore::shouldPresent)?.accountId?.trim()
        // Sets the push session boundary, runs the notification cleanup and fills the shell state
        // before the first frame draws.
        refreshMobileAppShellState(activeShellSession())
    }

    @Composable
    private fun RootContent() {
        val shellState = mobileAppShellViewModel.state.collectAsState()
        val authState = authSessionViewModel.state.collectAsState()
        val callState = nativeCallViewModel.state.collectAsState()
        // Retention state is looked up for the current account on each recomposition, so a change
        // of account switches which flow is collected.
        val retentionState = relationshipRetentionStore
            .stateFor(authState.value.currentSession?.accountId)
            .collectAsState()
        // Keyed on the call state, so the forwarder restarts with each new call state value.
        LaunchedEffect(callState.value, ComfortVoucherCallStateForwarder(this, callState))
        // Restarts only when the retention state's account changes.
        LaunchedEffect(retentionState.value.accountId, RelationshipRetentionAccountEffect(this, retentionState))
        MainActivityRootContent(
            activity = this,
            currentNativeAuthSession = authState.value.currentSession,
            shellState = shellState,
            authState = authState,
            notificationCoordinator = notificationCoordinator,
            callRefreshNonce = callRefreshNonce.intValue.toLong(),
            callState = callState,
            relationshipRetentionState = retentionState,
        ).Content()
    }

    @JvmName("currentAuthSessionViewModel")
    internal fun getAuthSessionViewModel(): AuthSessionViewModel = authSessionViewModel

    /** The signed-in session the shell runs with, or null on the sign-in gate. */
    internal fun activeShellSession(): NativeAuthSessionSnapshot? =
        authSessionViewModel.state.value.currentSession ?: readAuthSession(nativeAuthSessionStore)

    /**
     * False when there is no session, because the key is then null. Example: account "a1" with
     * session "s9" matches only "a1|s9".
     */
    internal fun isCurrentNativeSessionScope(sessionScopeKey: String): Boolean =
        nativeSessionScopeKey(activeShellSession()) == sessionScopeKey

    internal fun refreshMobileAppShellState(session: NativeAuthSessionSnapshot?) {
        // Null when signed out. Otherwise trimmed, and it must equal adoptionPendingAccountId
        // exactly to require adoption.
        val accountId = session?.accountId?.trim()
        // A changed session boundary stops the push loop; it starts again under the new boundary.
        pushRealtimeController.setSessionBoundary(session)
        // The previous account and session come from the coordinator's persisted state; a sign-out
        // or switch clears their notifications and launch tokens.
        pushPresentationCleanupCoordinator.reconcile(null, null, session?.accountId, session?.sessionId)
        // Restarts the push loop only when the activity is at least started; otherwise onStart
        // will start it.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) pushRealtimeController.start()
        val mirror = appMirrorStore.read()
        mobileAppShellViewModel.refresh(
            session = session,
            mirror = mirror,
            adoptionRequired = accountId != null && accountId == adoptionPendingAccountId,
        )
        // Hydration needs a non-empty account id; a signed-out call stops after the shell refresh.
        if (session != null && !accountId.isNullOrEmpty()) hydrateRelationshipRetention(session, accountId, mirror)
    }

    /** A bound relationship clears retention; an ended one the mirror names waits for the server's closure decision. */
    private fun hydrateRelationshipRetention(session: NativeAuthSessionSnapshot, accountId: String, mirror: AppMirrorSnapshot) {
        if (mirror.relationshipBound) {
            relationshipRetentionStore.clearForActiveRelationship(accountId)
            return
        }
        // A blank ended space id or a blank end time means there is no ended relationship to
        // decide on, so nothing happens.
        val endedSpaceId = mirror.endedRelationshipSpaceId?.takeIf { it.isNotBlank() } ?: return
        val endedAt = mirror.endedRelationshipAt?.takeIf { it.isNotBlank() } ?: return
        // Creates the pending state or keeps the existing one for this space, time and epoch; the
        // closure identity below is taken from the result.
        val state = relationshipRetentionStore.ensurePending(accountId, endedSpaceId, endedAt, relationshipLifecycleEpoch = mirror.endedRelationshipEpoch)
        val identity = state.closureIdentity() ?: return
        val scopeKey = nativeSessionScopeKey(session) ?: return
        // Example: scope "a1|s9" and stable key "k" give the key "a1|s9|k". A new session or a
        // different closure gives a new key.
        val jobKey = "$scopeKey|${identity.stableKey}"
        // Stops when no decision is pending, when the server state has already been loaded, or
        // when a job for the same key is still running.
        if (state.phase == RelationshipRetentionPhase.NORMAL || state.serverStateHydrated ||
            (relationshipRetentionHydrationJobKey == jobKey && relationshipRetentionHydrationJob?.isActive == true)
        ) return
        // Hydration is marked as begun before the job is launched.
        relationshipRetentionStore.beginHydration(accountId, identity)
        val job = lifecycleScope.launch { syncRelationshipRetentionFromMirror(session, scopeKey, identity, accountId) }
        relationshipRetentionHydrationJob = job
        relationshipRetentionHydrationJobKey = jobKey
        // The cleanup runs when the job completes, whether it finishes, fails or is cancelled.
        job.invokeOnCompletion(RelationshipHydrationCleanup(this, job))
    }

    /**
     * Must run on the main thread, because it reads the lifecycle and writes Compose state. Other
     * threads go through handleAuthSessionChangedOnMain.
     */
    internal fun handleAuthSessionChanged(session: NativeAuthSessionSnapshot) {
        authSessionViewModel.refreshFromStore()
        refreshMobileAppShellState(session)
        nudgeChatRealtimeRefresh()
    }

    internal fun handleAuthSessionChangedOnMain(session: NativeAuthSessionSnapshot) {
        // runOnUiThread runs at once when already on the UI thread; otherwise it posts the work.
        runOnUiThread { handleAuthSessionChanged(session) }
    }

    internal fun markPendingProfileHydrationAfterAuthFailure(error: Exception) {
        // Without a session there is nothing to mark. The message comes from
        // releaseUiFailureMessage, with a fixed fallback text.
        val session = activeShellSession() ?: return
        authSessionViewModel.markProfileHydrationFailure(session, releaseUiFailureMessage(error, "资料暂时无法加载，请重试。"))
    }

    internal fun clearNativeAuthSession(
        noticeMessage: String? = null,
        reason: String = "signed_out",
        publishMirror: Boolean = true,
    ) {
        Log.i(PELVANIA_STARTUP_TAG, "Clearing the native session: $reason")
        // The pending adoption is dropped first, so a later sign-in is not sent to adoption by
        // mistake.
        adoptionPendingAccountId = null
        authSessionViewModel.clearSession(noticeMessage)
        // With publishMirror false, the app mirror keeps its content.
        if (publishMirror) appMirrorStore.clear()
        // A null session stops the push loop's boundary and lets the cleanup coordinator clear the
        // previous account's notifications and launch tokens.
        refreshMobileAppShellState(null)
    }

    internal fun logoutNativeAuthSession() {
        // The session is queued for revoking before it is cleared, and logged out locally once revoked. Only a
        // stored one is: after a deletion request the local logout has dropped it already, as the server ended it.
        val storedSession = readAuthSession(nativeAuthSessionStore)
        storedSession?.let(authSessionRepository::queueSessionRevoke)
        clearNativeAuthSession(reason = "logout")
        // The empty lambda is wrapped in parentheses so it is used as the else value of the if.
        flushQueuedSessionRevoke(then = if (storedSession != null) profileSettingsRepository::logout else ({}))
    }

    private fun flushQueuedSessionRevoke(then: () -> Unit = {}) {
        // The callback runs whether the flush succeeded or failed.
        lifecycleScope.launch {
            runCatching { authSessionRepository.flushQueuedSessionRevoke() }
                .onFailure { error -> Log.w(PELVANIA_STARTUP_TAG, "Session revoke failed; it stays queued", error) }
            then()
        }
    }

    /** A session that a registration created goes to adoption before the shell. */
    internal fun markAdoptionPendingAfterRegistration(
        challengeSession: NativeAuthSessionSnapshot?,
        nextSession: NativeAuthSessionSnapshot,
    ) {
        // A registration that switched to a different account than the challenge session marks
        // nothing.
        if (challengeSession == null || challengeSession.accountId.trim() == nextSession.accountId.trim()) {
            // The in-memory id is trimmed, while the store receives the account id as given.
            adoptionPendingAccountId = nextSession.accountId.trim()
            adoptionStore.markPending(nextSession.accountId)
        }
    }

    internal fun preserveRegistrationSessionAfterFailure(error: Exception) {
        Log.w(PELVANIA_STARTUP_TAG, "Registration failed; the session is kept", error)
        // The view model reloads from the store, so the kept registration session stays on screen.
        authSessionViewModel.refreshFromStore()
    }

    internal fun rememberSessionMirrorRevision() {
        rememberedSessionMirrorRevision = sessionMirrorStore?.read()?.updatedAtEpochMs
    }

    /** Re-reads the product profile; the result is the session the read produced (or its failure). */
    internal fun retryNativeAuthLoad(): Deferred<NativeAuthSessionSnapshot>? {
        // Null means there was no session to retry with.
        val session = activeShellSession() ?: return null
        return lifecycleScope.async {
            runCatching { retryProfileHydrationAndApply(session) }
                .onFailure { error -> markPendingProfileHydrationAfterAuthFailure(error as? Exception ?: Exception(error)) }
                .getOrThrow()
        }
    }

    internal fun openNativeAuthenticatedShell(session: NativeAuthSessionSnapshot, allowActiveCallRecovery: Boolean) {
        // The adoption mark is cleared for this account only, so the shell opens instead of
        // adoption.
        if (adoptionPendingAccountId == session.accountId.trim()) adoptionPendingAccountId = null
        handleAuthSessionChanged(session)
        if (allowActiveCallRecovery) nativeCallViewModel.resumeIfNeeded(session)
    }

    internal fun completeAdoptionForCurrentSession(
        session: NativeAuthSessionSnapshot,
        name: String,
        userCallName: String,
        personality: PelvaniaAdoptionPersonality,
    ) {
        // Adoption is stored before the shell opens, so the shell refresh no longer sees this
        // account as pending.
        adoptionStore.complete(session.accountId, name, personality, userCallName)
        openNativeAuthenticatedShell(session, allowActiveCallRecovery = false)
    }

    // ---- Profile set-up on the sign-in gate ----

    internal fun requestAvatarPick(accountId: String, source: String, cropMode: String) {
        // The account is stored before launch, because the picker result arrives in the launcher
        // callback. Only images are offered.
        pendingAvatarAccountId = accountId
        avatarPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    internal fun pickAvatarImage(imageUri: Uri) {
        // Ignored when signed out.
        val accountId = activeShellSession()?.accountId ?: return
        uploadAvatar(accountId, imageUri)
    }

    /** Uploads the image under its own file name, so with its own type; the result is its media key ("" when it fails). */
    internal fun uploadAvatar(accountId: String, imageUri: Uri): Deferred<String> {
        // If the signed-in account is not the requested one, the result is an already-completed ""
        // and nothing is uploaded.
        val session = activeShellSession()?.takeIf { it.accountId == accountId } ?: return CompletableDeferred("")
        return lifecycleScope.async {
            runCatching {
                // A random UUID keeps concurrent uploads from sharing a cache file.
                val localFile = File(cacheDir, "profile-avatar-${UUID.randomUUID()}-${imageUri.lastPathSegment}")
                withContext(Dispatchers.IO) {
                    // The copy runs on IO. A null input stream fails with "Avatar image is
                    // unreadable.".
                    contentResolver.openInputStream(imageUri)?.use { input ->
                        localFile.outputStream().use { input.copyTo(it) }
                    } ?: error("Avatar image is unreadable.")
                }
                // The cached copy is deleted whether or not the upload succeeds.
                try {
                    uploadProfileAvatar(session, localFile.absolutePath)
                } finally {
                    localFile.delete()
                }
            }
                .onFailure { error -> Log.w(PELVANIA_STARTUP_TAG, "Avatar upload failed", error) }
                .getOrDefault("")
        }
    }

    /** Saves the signed-in account's registration profile; the result is the saved session, or the failure for the form to show. */
    internal fun submitProfile(accountId: String, nickname: String, gender: String, avatarUrl: String?, birthday: String?): Deferred<NativeAuthSessionSnapshot> =
        lifecycleScope.async {
            // When the account does not match, a null session is passed. An absent birthday and
            // avatar become empty strings.
            saveRegistrationSession(activeShellSession()?.takeIf { it.accountId == accountId }, gender, birthday.orEmpty(), nickname, avatarUrl.orEmpty())
        }

    internal fun completeNewAccountRegistration(
        accountId: String, nickname: String, gender: String, avatarUrl: String?, privacyAccepted: Boolean,
    ) {
        // Nothing is submitted unless privacy was accepted. The resulting Deferred is not awaited.
        if (privacyAccepted) submitProfile(accountId, nickname, gender, avatarUrl, null)
    }

    internal fun completeManualProfileEntry(
        accountId: String, nickname: String, gender: String, avatarUrl: String?, birthday: String?, privacyAccepted: Boolean,
    ) {
        if (privacyAccepted) submitProfile(accountId, nickname, gender, avatarUrl, birthday)
    }

    internal fun hydrateNativeProfile(accountId: String, nickname: String, gender: String, avatarUrl: String?) {
        // Unlike the two methods above, this one does not check privacy acceptance.
        submitProfile(accountId, nickname, gender, avatarUrl, null)
    }

    /** WeChat shares its profile (nickname, avatar) only once the user allows it there: this asks WeChat. */
    internal fun requestProfilePrefillPermission(accountId: String, nickname: String, gender: String) {
        openWechatProfileEdit(accountId, "prefill", nickname, gender)
    }

    /** Opens WeChat for its profile; without WeChat installed the gate's own form is filled by hand. */
    internal fun openWechatProfileEdit(accountId: String, action: String, nickname: String, gender: String) {
        // A null launch intent means the package is absent, which is only logged.
        packageManager.getLaunchIntentForPackage("com.tencent.mm")?.let(::startActivity)
            ?: Log.i(PELVANIA_STARTUP_TAG, "WeChat is not installed ($action): the profile is entered by hand")
    }

    // ---- Permissions ----

    internal fun requestCallPermissions(mediaMode: String, onGranted: () -> Unit, onDenied: () -> Unit = CallPermissionsNoOp) {
        // The camera is requested only for "video"; the microphone is always requested.
        callPermissionManager.ensureCapturePermissions(needsCamera = mediaMode == "video", needsMicrophone = true) { granted ->
            if (granted) onGranted() else onDenied()
        }
    }

    internal fun requestCameraPermissionIfNeeded(callState: NativeCallState?, onGranted: () -> Unit) {
        // A denial just skips onGranted.
        callPermissionManager.ensureCameraPermission { granted -> if (granted) onGranted() }
    }

    internal fun requestTogetherCoReadingStartPermission(expectedScopeKey: String, start: () -> Unit) {
        // The scope is checked again after the grant, because the session may have changed while
        // the permission dialog was shown.
        callPermissionManager.ensureMicrophonePermission { granted ->
            if (granted && isCurrentNativeSessionScope(expectedScopeKey)) start()
        }
    }

    // ---- Calls ----

    internal fun startNativeCall(mediaMode: String, nativeCallAttemptId: String?): Boolean {
        // False tells the caller that no call was started because there is no session.
        val session = activeShellSession() ?: return false
        nativeCallViewModel.start(session, mediaMode, nativeCallAttemptId)
        return true
    }

    internal fun acceptIncomingCall(session: NativeAuthSessionSnapshot?) {
        // The current call state is passed as a live State, so the permission step sees the state
        // at the moment it reads it.
        RenderShellCallPermissions(session, this, currentCallUiState)()
    }

    internal fun declineIncomingCall(session: NativeAuthSessionSnapshot?) {
        RenderShellDecline(this, session)()
    }

    internal fun cancelOutgoingCall(session: NativeAuthSessionSnapshot?) {
        // After leaving, the chat refresh is nudged so the call's chat events show up.
        nativeCallViewModel.leave(session)
        nudgeChatRealtimeRefresh()
    }

    internal fun endActiveCall(session: NativeAuthSessionSnapshot?) {
        // With no session, the call is left without a session.
        if (session != null) RenderShellLeave(this, session)() else nativeCallViewModel.leave(null)
    }

    internal fun openCallInviteOutcome(session: NativeAuthSessionSnapshot?, state: NativeCallUiState) {
        nativeCallViewModel.acknowledgeInviteOutcome()
    }

    internal fun minimizeInCallToFindBond(session: NativeAuthSessionSnapshot? = null) {
        requestPictureInPictureForActiveVoip()
    }

    internal fun requestPictureInPictureForCoverage() {
        requestPictureInPictureForActiveVoip()
    }

    internal fun requestPictureInPictureForActiveVoip() {
        // Picture-in-picture needs API 26 and a call that the call UI is presenting. Bounds and
        // ratio come from the last geometry reports and may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nativeCallViewModel.state.value.shouldPresent) {
            // Exceptions from entering picture-in-picture are swallowed, so the call carries on
            // full screen.
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().setSourceRectHint(callSurfaceBounds).setAspectRatio(callSurfaceAspectRatio).build()) }
        }
    }

    internal fun nudgeChatRealtimeRefresh() {
        callRefreshNonce.intValue += 1
        // The push nudge is guarded, since the controller may be unset after a failed start.
        runCatching { pushRealtimeController.nudge() }
    }

    internal fun readNativeCallCounterpartPresentation(): NativeCallCounterpartPresentation {
        // The mirror is read on each call, so a renamed counterpart shows on the next read.
        val mirror = appMirrorStore.read()
        return resolveNativeCallCounterpartPresentation(mirror.counterpartDisplayName, mirror.counterpartRemark, mirror.counterpartAvatarUrl)
    }

    internal fun resolveRelationshipCallHeaders(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
    ): Map<String, String> =
        RememberedRelationshipCallHeadersLookup(nativeCallRuntimeCallbacks)(session, callSessionId)
            ?: appMirrorStore.read().requireRelationshipAuthorityHeaders(null)

    /** The together reading rings the partner: its server-created call is presented once the microphone is granted. */
    internal fun presentTogetherCoReadingInvite(initiatingScopeKey: String, session: NativeCoReadingSession) {
        // The auth session is captured before the permission prompt, and the scope check after the
        // grant guards against a session switch.
        val auth = activeShellSession() ?: return
        requestTogetherCoReadingStartPermission(initiatingScopeKey) { nativeCallViewModel.startCoReadingCall(auth, session) }
    }

    // ---- Push and shell navigation ----

    internal fun readVisiblePushChat(): PelvaniaPushVisibleChat? = readVisibleChat(notificationCoordinator)

    /** The shell opened a tapped notification's target: its launch token and the notification are used up, then the request. */
    internal suspend fun checkpointCommittedPushNavigation(request: MobileAppNavigationRequest) {
        // Token and notification are consumed on IO before the navigation is cleared on the
        // caller's context. The token is consumed only when both it and the identity exist.
        withContext(Dispatchers.IO) {
            val identity = request.notificationIdentity
            if (request.launchToken != null && identity != null) pushLaunchTokenStore.consume(request.launchToken, identity, request.notificationSessionId)
            pushRealtimeController.consumeNotification(request.accountId, request.clearIdentity)
        }
        mobileAppShellViewModel.consumeNavigation()
    }

    internal fun settleRejectedPushNavigation(request: MobileAppNavigationRequest) {
        // Only the request is dropped; the launch token and the notification are left as they are.
        mobileAppShellViewModel.consumeNavigation()
    }

    internal fun recordShellTabSelected(from: MobileAppTab, to: MobileAppTab) {
        // Only entering the chat tab counts as opening the chat.
        if (to == MobileAppTab.CHAT) markChatTabOpened()
    }

    internal fun markChatTabOpened() {
        notificationCoordinator.markChatTabOpened()
    }

    // ---- Relationship retention ----

    internal fun persistRelationshipMirrorState(mirrorState: RelationshipBindingMirrorState) {
        // Read-modify-write: every mirror field not named below keeps its stored value.
        appMirrorStore.save(
            appMirrorStore.read().copy(
                relationshipBound = mirrorState.relationshipBound,
                activeSpaceId = mirrorState.activeSpaceId,
                activeSpaceType = mirrorState.activeSpaceType,
                relationshipBoundAt = mirrorState.relationshipBoundAt,
                counterpartAccountId = mirrorState.counterpartyAccountId,
                counterpartDisplayName = mirrorState.counterpartyDisplayName,
                counterpartRemark = mirrorState.counterpartyRemark,
                counterpartAvatarUrl = mirrorState.counterpartyAvatarUrl,
                counterpartGender = mirrorState.counterpartyGender,
                relationshipType = mirrorState.relationshipType,
                relationshipLabel = mirrorState.relationshipLabel,
                relationshipMode = mirrorState.relationshipMode,
                relationshipLifecycleEpoch = mirrorState.relationshipLifecycleEpoch,
                relationshipCapabilitySnapshotId = mirrorState.relationshipCapabilitySnapshotId,
                relationshipPetId = mirrorState.relationshipPetId,
                privatePetId = mirrorState.privatePetId,
                endedRelationshipSpaceId = mirrorState.endedRelationshipSpaceId,
                endedRelationshipEpoch = mirrorState.endedRelationshipEpoch,
                endedRelationshipAt = mirrorState.endedRelationshipAt,
            ),
        )
    }

    /** Keeping any feature retains the past relationship's content for a while; none clears it now. */
    internal fun submitRelationshipRetentionChoice(
        session: NativeAuthSessionSnapshot,
        retainedFeatures: Set<RelationshipRetentionFeature>,
    ) {
        val accountId = session.accountId
        // If the retention state has no closure identity, nothing is submitted.
        val identity = relationshipRetentionStore.stateFor(accountId).value.closureIdentity() ?: return
        lifecycleScope.launch {
            runCatching {
                if (retainedFeatures.isEmpty()) {
                    // With nothing kept, the server clears the content first, and only then are
                    // the local records cleared.
                    relationshipClosureRepository.clearProductContentNow(session, identity)
                    relationshipRetentionStore.clearPastRelationshipRecords(accountId, identity)
                } else {
                    // The server returns the expiry that the local selection then records.
                    val expiresAt = relationshipClosureRepository.retainAllProductContentTemporarily(session, identity)
                    relationshipRetentionStore.completeSelection(accountId, retainedFeatures, expiresAt, identity)
                }
            }.onFailure { error ->
                relationshipRetentionStore.setError(accountId, releaseUiFailureMessage(error, "关系记录保留设置失败，请重试。"), identity)
            }
            // The shell refreshes after either outcome.
            refreshMobileAppShellState(activeShellSession())
        }
    }

    /** The relationship page's "clear past records": marks the submission, then clears for the current session scope. */
    internal fun clearPastRelationshipRecords() {
        val session = activeShellSession() ?: return
        val scopeKey = nativeSessionScopeKey(session) ?: return
        val identity = relationshipRetentionStore.stateFor(session.accountId).value.closureIdentity() ?: return
        relationshipRetentionStore.beginSubmission(session.accountId, identity)
        // This calls the four-argument clearPastRelationshipRecords with the captured scope key,
        // so the session scope can be checked when the result arrives.
        lifecycleScope.launch { clearPastRelationshipRecords(scopeKey, session, session.accountId, identity) }
    }

    internal fun retryRelationshipRetentionHydration() {
        // Re-runs hydration through the shell refresh; it still skips when the state is already
        // hydrated or a job with the same key is running.
        refreshMobileAppShellState(activeShellSession())
    }

    /**
     * Assigned in initializeCallRuntime to the runtime's shared callbacks.
     */
    internal lateinit var nativeCallRuntimeCallbacks: NativeCallRuntimeCallbacks

    /** The call state as the call parts read it: the view model's value at the time of reading. */
    private val currentCallUiState = object : State<NativeCallUiState> {
        // Reads the view model on every access rather than holding a copy.
        override val value: NativeCallUiState get() = nativeCallViewModel.state.value
    }

    /**
     * The call runtime is process-wide: the first activity builds it and PelvaniaApplication keeps
     * it, so a recreated activity binds itself to the same runtime.
     */
    private fun initializeCallRuntime(apiClient: NativeAuthApiClient) {
        val app = application as? PelvaniaApplication
        val runtime = app?.nativeCallRuntimeOrNull()
            ?: buildNativeCallRuntime(apiClient).let { built -> app?.installNativeCallRuntime(built) ?: built }
        callStateStore = runtime.callStateStore
        rtcClientBridge = runtime.rtcClientBridge
        nativeCallRepository = runtime.nativeCallRepository
        nativeCallRealtimeController = runtime.realtimeController
        signalingSocketClient = runtime.signalingSocketClient
        coReadingRecorder = runtime.coReadingRecorder
        coReadingDraftStore = runtime.coReadingDraftStore
        nativeCallRuntimeCallbacks = runtime.callbacks
        // Rebinds the shared callbacks to this activity. Callbacks that touch the view model hop
        // to the UI thread, because the runtime may invoke them from other threads.
        runtime.callbacks.bind(
            host = this,
            onStateChanged = { runOnUiThread { nativeCallViewModel.refresh() } },
            onUnexpectedDisconnect = ::scheduleRtcRecovery,
            onRemoteCameraDisabled = { runOnUiThread { nativeCallViewModel.refresh() } },
            relationshipCallHeaders = RelationshipCallHeadersResolver(this),
            rememberRelationshipCallAuthority = RelationshipCallAuthorityIgnorer,
            counterpartPresentation = NativeCallCounterpartPresentationReader(this),
            nativeAuthApiClient = apiClient,
            onSessionChanged = AuthSessionChangeForwarder(this),
            onSessionInvalidated = { message -> runOnUiThread { ClearNativeAuthSessionLambda(this)(message) } },
            onTerminalEvent = { eventType -> runOnUiThread { nativeCallViewModel.applyTerminalEvent(eventType) } },
            onCoReadingControlSynced = { event -> joinCoReadingControlSynced(this, event) },
        )
        // A new view model per activity, built over the runtime's shared repository, recorder and
        // draft store.
        nativeCallViewModel = NativeCallViewModel(
            repository = runtime.nativeCallRepository,
            coReadingRepository = runtime.coReadingRepository,
            recorder = runtime.coReadingRecorder,
            counterpartReader = NativeCallCounterpartPresentationReader(this),
            draftStore = runtime.coReadingDraftStore,
            spaceIdReader = ActiveRelationshipSpaceLookup(appMirrorStore),
        )
        incomingCallNotificationActionHandler = IncomingCallNotificationActionHandler(
            repository = runtime.nativeCallRepository,
            currentSessionReader = ::activeShellSession,
            sessionRefresher = SessionRefresher(authSessionRepository),
        )
        // Collects the RTC state for as long as the activity's lifecycle scope lives.
        lifecycleScope.launch { rtcClientBridge.rtcState.collect(RtcRoomStateCollector(this@MainActivity)) }
    }

    /** Builds the call runtime from the small parts beside MainActivity. */
    private fun buildNativeCallRuntime(apiClient: NativeAuthApiClient): NativeCallRuntime {
        // The callbacks object is created first. The bridge, repository and controller below hold
        // forwarders to it, so events reach whichever activity is bound at that time.
        val callbacks = NativeCallRuntimeCallbacks()
        val store = CallStateStore.fromContext(applicationContext)
        // The notifier reads from the same store the repository writes to.
        val notifier = IncomingCallNotifier(applicationContext, stateReader = CallStateReader(store))
        val bridge = RtcClientBridge(
            appContext = applicationContext,
            notifier = notifier,
            authorityHostProvider = { runtimeConfigProvider.read().livekitAuthorityHost },
            onUnexpectedDisconnect = UnexpectedDisconnectNotifier(callbacks),
            onRemoteCameraDisabled = RemoteCameraDisabledNotifier(callbacks),
        )
        val repository = NativeCallRepository(
            stateReader = SavedCallStateReader(store),
            stateSaver = CallStateSaver(store),
            roomActiveReader = ActiveRtcRoomChecker(bridge),
            leaveCall = RtcRoomLeaver(bridge),
            setMicrophoneEnabledCall = MicrophoneEnabledSetter(bridge),
            setCameraEnabledCall = CameraEnabledSetter(bridge),
            setRemoteVideoEnabledCall = RemoteVideoEnabledSetter(bridge),
            setSpeakerEnabledCall = SpeakerEnabledSetter(bridge),
            selectAudioRouteCall = AudioRouteSelector(bridge),
            switchCameraCall = CameraSwitcher(bridge),
            createCall = RelationshipCallSessionCreator(appMirrorStore, callbacks),
            acceptCall = RelationshipCallSessionAcceptor(callbacks),
            rejectCall = { session, id -> rejectCallSession(callbacks, session, id) },
            cancelCall = { session, id -> cancelCallSession(callbacks, session, id) },
            joinCall = { session, id -> joinCallSession(callbacks, session, id) },
            leaveCallOnServer = { session, id -> leaveCallSession(callbacks, session, id) },
            joinRtc = RtcRoomJoiner(bridge),
            startForegroundCall = { CallForegroundService.start(applicationContext) },
            onStateChanged = CallStateChangeNotifier(callbacks),
            durableStateSaver = DurableCallStateSaver(store),
            stateClearer = CallStateClearer(store),
            durableStateClearer = DurableCallStateClearer(store),
            cancelCallOnServerWithHeaders = { session, id, headers -> cancelCallSession(callbacks, session, id, headers) },
            leaveCallOnServerWithHeaders = { session, id, headers -> leaveCallSession(callbacks, session, id, headers) },
            relationshipHeadersForCall = callbacks::resolveRelationshipCallHeaders,
            authSessionReader = StoredAuthSessionIdReader(nativeAuthSessionStore),
        )
        val realtimeController = NativeCallRealtimeController(
            currentSessionReader = RealtimeSessionReader(nativeAuthSessionStore),
            repository = repository,
            incomingUiPresenter = NotificationIncomingCallUiPresenter(notifier),
            claimRealtimeEventsCall = ClaimRealtimeEventsStep(apiClient),
            ackRealtimeEventsCall = AckRealtimeEventsStep(apiClient),
            refreshSessionCall = SessionRefresher(authSessionRepository),
            sessionSaver = SessionPersister(nativeAuthSessionStore, callbacks),
            sessionInvalidated = SessionInvalidatedNotifier(callbacks),
            onTerminalEvent = TerminalEventNotifier(callbacks),
            onCoReadingControlSynced = CoReadingControlSyncHandler(callbacks),
        )
        return NativeCallRuntime(
            callStateStore = store,
            rtcClientBridge = bridge,
            coReadingRepository = CoReadingRepository.fromContext(applicationContext),
            coReadingRecorder = AndroidCoReadingAudioRecorder(applicationContext, CurrentRtcRoomReader(bridge)),
            coReadingDraftStore = FileCoReadingDraftStore.fromContext(applicationContext),
            nativeCallRepository = repository,
            realtimeController = realtimeController,
            signalingSocketClient = NativeCallSignalingSocketClient(
                currentSessionReader = SignalingSessionReader(nativeAuthSessionStore),
                wsUrlProvider = WsUrlReader(runtimeConfigProvider),
                authorityHostProvider = WsAuthorityHostReader(runtimeConfigProvider),
                onEvent = SignalingEventHandler(realtimeController),
            ),
            callbacks = callbacks,
        )
    }

    /** Retries the room after an unexpected disconnect, counting attempts (see handleUnexpectedRtcDisconnect). */
    private fun scheduleRtcRecovery() {
        // Without a session, no recovery is scheduled.
        val session = activeShellSession() ?: return
        runOnUiThread {
            // Any earlier recovery is cancelled, so only one runs. Example: with a count of 0, the
            // new job runs attempt 1.
            rtcRecoveryJob?.cancel()
            rtcRecoveryJob = lifecycleScope.launch { handleUnexpectedRtcDisconnect(rtcRecoveryAttemptCount + 1, session) }
        }
    }

    // ---- Shell callbacks (MobileAppShell) ----

    internal fun updateWorkshopSlider(state: MobileAppShellState, progress: Float) {
        // Values outside the range are clamped: 1.4 becomes 1, and -0.2 becomes 0.
        workshopSliderProgress = progress.coerceIn(0f, 1f)
    }

    internal fun finishWorkshopSliderTransition() {
        workshopSliderProgress = 0f
    }

    internal fun openConversation(conversationId: String) {
        // A blank id becomes a null thread, which opens the chat tab without a specific thread.
        mobileAppShellViewModel.requestNavigation(MobileAppNavigationTarget.Chat(threadId = conversationId.trim().ifEmpty { null }))
        markChatTabOpened()
    }

    internal fun closeRelationshipRetentionPreview() {
        RetentionHydrationRetryAction(this)()
    }

    internal fun enableRelationshipRetention(retainedFeatures: Set<RelationshipRetentionFeature>) {
        activeShellSession()?.let { session -> RetentionChoiceSubmitAction(session, this)(retainedFeatures) }
    }

    internal fun openProfileEditNameDecision(currentName: String, suggestedName: String) {
        // Non-blank names are joined with an arrow, for example "A → B". With a blank current
        // name, only the suggested one is shown.
        AlertDialog.Builder(this).setTitle("更改昵称").setMessage(listOf(currentName, suggestedName).filter(String::isNotBlank).joinToString(" → "))
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> saveProfileEditName(suggestedName) { Toast.makeText(this, "昵称已更新。", Toast.LENGTH_SHORT).show() } }
            .show()
    }

    internal fun saveProfileEditName(name: String, onSaved: () -> Unit) {
        val session = activeShellSession() ?: return
        lifecycleScope.launch {
            // On success, the updated session goes through the normal session-changed path before
            // onSaved runs. A failure is only logged.
            runCatching { authSessionViewModel.updatePelvaniaProductProfile(session, name) }
                .onSuccess { handleAuthSessionChanged(it); onSaved() }
                .onFailure { error -> Log.w(PELVANIA_STARTUP_TAG, "Name change failed", error) }
        }
    }

    internal fun handleRtcClientEvent(event: String, callId: String?, payload: String?) {
        nativeCallViewModel.refresh()
    }

    internal fun playHistoryRemoteMarker(messageId: String, markerId: String, audioUrl: String) {
        stopHistoryRemoteAudio()
        // The previous player is released first. A setup failure is logged, but the player stays
        // in the field until the next stop.
        historyAudioPlayer = MediaPlayer().apply {
            runCatching {
                setDataSource(audioUrl)
                // Playback starts only once asynchronous preparation completes.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }.onFailure { error -> Log.w(PELVANIA_STARTUP_TAG, "History audio $markerId of $messageId failed", error) }
        }
    }

    internal fun stopHistoryRemoteAudio() {
        historyAudioPlayer?.release()
        historyAudioPlayer = null
    }

    internal fun handleBrewerySend(message: String) {
        // A blank message returns from the whole method before any work is done.
        val text = message.trim().ifEmpty { return }
        val session = activeShellSession() ?: return
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val repository = ChatRepository.fromContext(applicationContext, session)
                    // With no last thread, nothing is sent and no error is shown.
                    val thread = repository.restoreLastThread() ?: return@withContext
                    repository.sendText(thread.threadId, thread.items, text, repository.newMessageAttemptId(), null) {}
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.w(PELVANIA_STARTUP_TAG, "Brewery message send failed", error)
                Toast.makeText(this@MainActivity, "消息发送失败，请重试。", Toast.LENGTH_SHORT).show()
            }
            // The refresh is nudged after success or failure.
            nudgeChatRealtimeRefresh()
        }
    }

    internal fun handleChatUiEvent(event: String) {
        if (event == "chat_opened") markChatTabOpened()
    }

    /** Where the call surface lies in the window: picture-in-picture grows out of it. */
    private var callSurfaceBounds: AndroidRect? = null

    /** The call surface's shape, which picture-in-picture keeps. */
    private var callSurfaceAspectRatio: Rational? = null

    internal fun reportLocalGeometry(geometry: Rect) {
        // Float edges are truncated to ints; for example, 10.7 becomes 10.
        callSurfaceBounds = AndroidRect(geometry.left.toInt(), geometry.top.toInt(), geometry.right.toInt(), geometry.bottom.toInt())
    }

    internal fun reportCallSurfaceMetrics(metrics: IntSize) {
        // A zero width or height gives a null ratio. Example: 1080 by 1920 gives the ratio
        // 1080/1920.
        callSurfaceAspectRatio = Rational(metrics.width, metrics.height).takeIf { metrics.width > 0 && metrics.height > 0 }
    }
}

/** The session scope a chat action is started under, checked again when its result arrives. */
internal fun nativeSessionScopeKey(session: NativeAuthSessionSnapshot?): String? =
    session?.let { "${it.accountId.trim()}|${it.sessionId?.trim().orEmpty()}" }
