package com.pelvania.mobile.profile

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.PelvaniaCapabilitySecurityProvider
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.toMirrorJson
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.chat.ChatMirrorStore
import com.pelvania.mobile.commerce.PelvaniaCommerceOrderSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceOverview
import com.pelvania.mobile.commerce.PelvaniaCommercePaymentPreparationSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.PelvaniaCommerceSubscriptionSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot
import com.pelvania.mobile.device.DeviceBindingStateStore
import com.pelvania.mobile.home.HomeMirrorStore
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.push.PelvaniaPushPreferenceStore
import com.pelvania.mobile.push.PelvaniaPushPreferences
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformAppAttestationProvider
import java.io.FileNotFoundException

/**
 * Every collaborator is a function, so this class can be built without Android. An unset call
 * either does nothing or throws its "not configured" message on first use. If only
 * getWalletHistoryCall is supplied, paging falls back to it and drops pageSize and pageToken.
 */
class ProfileSettingsRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val sessionClearer: () -> Unit = {},
    private val endpointIdClearer: () -> Unit = {},
    private val appMirrorClearer: () -> Unit = {},
    private val chatMirrorClearer: () -> Unit = {},
    private val homeMirrorClearer: () -> Unit = {},
    private val deviceBindingStateClearer: () -> Unit = {},
    private val pushPreferenceReader: () -> PelvaniaPushPreferences = { PelvaniaPushPreferences() },
    private val pushPreferenceSaver: (NativeAccountPreferences, Boolean) -> Unit = { _, _ -> },
    private val pushPreferenceUpdater: (PelvaniaPushPreferences) -> Unit = {},
    private val pushPreferenceClearer: () -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { it },
    private val requestAccountDeletionCall: suspend (NativeAuthSessionSnapshot) -> Unit = {},
    private val getMeCall: suspend (NativeAuthSessionSnapshot) -> NativeAccountProfile = {
        error("Profile lookup is not configured.")
    },
    private val getPreferencesCall: suspend (NativeAuthSessionSnapshot) -> NativeAccountPreferences = {
        error("Preference lookup is not configured.")
    },
    private val updateDisplayNameCall: suspend (NativeAuthSessionSnapshot, String) -> NativeAccountProfile = { _, _ ->
        error("Display name update is not configured.")
    },
    private val updateAvatarCall: suspend (NativeAuthSessionSnapshot, String) -> NativeAccountProfile = { _, _ ->
        error("Avatar update is not configured.")
    },
    private val clearAvatarCall: suspend (NativeAuthSessionSnapshot) -> NativeAccountProfile = {
        error("Avatar removal is not configured.")
    },
    private val uploadPelvaniaProfileAvatarCall: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ ->
        error("Avatar upload is not configured.")
    },
    private val setPasswordCall: suspend (NativeAuthSessionSnapshot, String, String) -> Unit = { _, _, _ -> },
    private val getMembershipOverviewCall: suspend () -> PelvaniaCommerceOverview = {
        error("Membership overview is not configured.")
    },
    private val getWalletHistoryCall: suspend (String) -> PelvaniaCommerceWalletHistoryPageSnapshot = {
        error("Wallet history is not configured.")
    },
    private val getWalletHistoryPageCall: suspend (String, Int, String?) -> PelvaniaCommerceWalletHistoryPageSnapshot =
        { historyType, _, _ ->
            getWalletHistoryCall(historyType)
        },
    private val getMembershipOrderCall: suspend (String) -> PelvaniaCommerceOrderSnapshot = {
        error("Membership order lookup is not configured.")
    },
    private val cancelMembershipSubscriptionCall: suspend (String) -> PelvaniaCommerceSubscriptionSnapshot = {
        error("Membership cancellation is not configured.")
    },
    private val prepareMembershipPurchaseCall: suspend (String, String) -> PelvaniaCommercePaymentPreparationSnapshot = { _, _ ->
        error("Membership purchase is not configured.")
    },
    private val updatePreferencesCall: suspend (NativeAuthSessionSnapshot, Boolean, Boolean, Int) -> NativeAccountPreferences = { _, _, _, _ ->
        error("Preference update is not configured.")
    },
) {
    suspend fun load(): ProfileSettingsSnapshot {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading profile settings.",
        ) { session ->
            val profile = getMeCall(session)
            // The profile is fetched before preferences. If either call throws, nothing is saved
            // locally.
            val preferences = getPreferencesCall(session)
            // Server preferences are saved with the chat-message flag taken from the local push
            // store, because the server preferences do not carry that flag. The saved store is
            // then read again so the returned snapshot shows what was just written.
            pushPreferenceSaver(preferences, pushPreferenceReader().chatMessagesEnabled)
            ProfileSettingsSnapshot(
                profile,
                preferences,
                pushPreferenceReader(),
            )
        }
    }

    // The name is trimmed before sending. On success, the returned profile is also written into
    // the stored session.
    suspend fun updateDisplayName(displayName: String): NativeAccountProfile {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating account profile.",
        ) { session ->
            updateDisplayNameCall(session, displayName.trim()).also { profile ->
                persistProfileInSession(session, profile)
            }
        }
    }

    // The path is trimmed before use. In the fromContext wiring, the file is uploaded first and
    // the returned URL is then set on the profile, so a failed upload leaves the profile
    // unchanged.
    suspend fun updateAvatar(localFilePath: String): NativeAccountProfile {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating account avatar.",
        ) { session ->
            updateAvatarCall(session, localFilePath.trim()).also { profile ->
                persistProfileInSession(session, profile)
            }
        }
    }

    // clearAvatar = true makes the saved session drop its avatar URL even if the server's profile
    // still returns one.
    suspend fun clearAvatar(): NativeAccountProfile {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before clearing account avatar.",
        ) { session ->
            clearAvatarCall(session).also { profile ->
                persistProfileInSession(session, profile, clearAvatar = true)
            }
        }
    }

    // Only the uploaded avatar URL is returned. Neither the profile nor the stored session is
    // changed here.
    suspend fun uploadPelvaniaProfileAvatar(
        session: NativeAuthSessionSnapshot,
        localFilePath: String,
    ): String {
        // The session passed in is used only when the store holds none. The retry may hand the
        // upload a refreshed session rather than this one.
        return withSessionRefreshRetry(
            currentSessionReader = { currentSessionReader() ?: session },
            sessionSaver = sessionSaver,
            // Only drop the stored session when it is the one this upload started with.
            sessionClearer = {
                if (currentSessionReader() == session) {
                    sessionClearer()
                }
            },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before uploading Pelvania profile avatar.",
        ) { refreshedSession ->
            uploadPelvaniaProfileAvatarCall(refreshedSession, localFilePath.trim())
        }
    }

    // The default for chatMessagesEnabled is read from the local push store at call time, so
    // omitting it keeps the current local value. callRingingTimeoutSec is raised to at least 1
    // before sending, so 0 or -5 goes out as 1.
    suspend fun updatePreferences(
        notificationsEnabled: Boolean,
        callsEnabled: Boolean,
        callRingingTimeoutSec: Int,
        chatMessagesEnabled: Boolean = pushPreferenceReader().chatMessagesEnabled,
    ): NativeAccountPreferences {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating profile settings.",
        ) { session ->
            updatePreferencesCall(
                session,
                notificationsEnabled,
                callsEnabled,
                callRingingTimeoutSec.coerceAtLeast(1),
            ).also { preferences ->
                pushPreferenceSaver(preferences, chatMessagesEnabled)
            }
        }
    }

    // This writes only to the local push store and makes no server call.
    fun savePushPreferences(preferences: PelvaniaPushPreferences) {
        pushPreferenceUpdater(preferences)
    }

    suspend fun setPassword(currentPassword: String, password: String) {
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating account password.",
        ) { session ->
            val preserveCurrentPasswordInput = session.authProvider == "platform_native_account"
            setPasswordCall(
                session,
                if (preserveCurrentPasswordInput) currentPassword else currentPassword.trim(),
                if (preserveCurrentPasswordInput) password else password.trim(),
            )
        }
    }

    // The commerce calls below do not read the stored session or go through the refresh retry.
    // They pass their arguments straight to the injected calls.
    suspend fun loadMembershipOverview(): PelvaniaCommerceOverview = getMembershipOverviewCall()

    // Twenty entries per page unless told otherwise. A null pageToken is passed through unchanged.
    suspend fun loadWalletHistory(
        historyType: String,
        pageSize: Int = 20,
        pageToken: String? = null,
    ): PelvaniaCommerceWalletHistoryPageSnapshot =
        getWalletHistoryPageCall(historyType, pageSize, pageToken)

    suspend fun loadMembershipOrder(orderId: String): PelvaniaCommerceOrderSnapshot =
        getMembershipOrderCall(orderId)

    suspend fun cancelMembershipSubscription(
        reason: String = "user_requested",
    ): PelvaniaCommerceSubscriptionSnapshot = cancelMembershipSubscriptionCall(reason)

    suspend fun prepareMembershipPurchase(
        skuId: String,
        channel: String,
    ): PelvaniaCommercePaymentPreparationSnapshot = prepareMembershipPurchaseCall(skuId, channel)

    // This only clears local state, and it makes no server call. The clearers run in this order,
    // so if one throws, the ones after it do not run.
    fun logout() {
        sessionClearer()
        endpointIdClearer()
        appMirrorClearer()
        chatMirrorClearer()
        homeMirrorClearer()
        deviceBindingStateClearer()
        pushPreferenceClearer()
    }

    suspend fun requestAccountDeletion() {
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionClearer = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再注销账号。",
        ) { session ->
            requestAccountDeletionCall(session)
        }
    }

    // Each profile field replaces the session value only when it is non-blank after trimming. For
    // example, a displayName of "  " keeps the session's name, and a null or "" phoneNumber keeps
    // the stored number. When clearAvatar is set, the avatar is nulled whatever the profile says.
    private fun persistProfileInSession(
        session: NativeAuthSessionSnapshot,
        profile: NativeAccountProfile,
        clearAvatar: Boolean = false,
    ) {
        val updatedSession = session.copy(
            displayName = profile.displayName.trim().ifEmpty { session.displayName },
            phoneNumber = profile.phoneNumber?.trim()?.takeIf { it.isNotEmpty() } ?: session.phoneNumber,
            avatarUrl = if (clearAvatar) {
                null
            } else {
                profile.avatarUrl?.trim()?.takeIf { it.isNotEmpty() } ?: session.avatarUrl
            },
        )
        // The mirror JSON is rebuilt from the updated copy. Building it from the incoming session
        // would save the old display name, phone number and avatar inside the mirror.
        sessionSaver(updatedSession.copy(mirrorJson = updatedSession.toMirrorJson()))
    }

    companion object {
        fun fromContext(context: Context): ProfileSettingsRepository {
            // Every store gets the application context rather than the caller's context.
            val appContext = context.applicationContext
            val configProvider = RuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationIdStore = InstallationIdStore.fromContext(appContext)
            // The session store is backed by the session mirror. Clearing the session is therefore
            // also what logout relies on to drop the mirrored session.
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val appMirrorStore = AppMirrorStore.fromContext(appContext)
            val chatMirrorStore = ChatMirrorStore.fromContext(appContext)
            val homeMirrorStore = HomeMirrorStore.fromContext(appContext)
            val deviceBindingStateStore = DeviceBindingStateStore.fromContext(appContext)
            val pushPreferenceStore = PelvaniaPushPreferenceStore.fromContext(appContext)
            // This may be null when the asset is absent. The same bytes are handed to every HTTP
            // client built below.
            val bundledDebugCaPemBytes = loadBundledDebugCaPem(appContext)
            // If the provider fails to load, or loads without an attestation provider, NONE is
            // used instead of failing construction.
            val appAttestationProvider = runCatching {
                PelvaniaCapabilitySecurityProvider.load()?.appAttestationProvider
            }.getOrNull() ?: PlatformAppAttestationProvider.NONE
            val platformAuthClient = PlatformPelvaniaAuthClient(
                configProvider::load,
                { endpointIdStore.getOrCreate() },
                { installationIdStore.getOrCreate() },
                PelvaniaPlatformHttpClient(
                    { configProvider.load() },
                    bundledDebugCaPemBytes,
                ),
                sessionStore::load,
                sessionStore::save,
                { System.currentTimeMillis() },
                tokenStore = SecurePlatformTokenStore.fromContext(appContext),
            )
            val nativeAuthApiClient = NativeAuthApiClient(
                { configProvider.load().authBaseUrl },
                { configProvider.load().tlsProfile },
                { endpointIdStore.getOrCreate() },
                bundledDebugCaPemBytes = bundledDebugCaPemBytes,
            )
            val commerceRepository = PelvaniaCommerceRepository.fromContext(
                appContext,
                { configProvider.load() },
                endpointIdStore,
                platformAuthClient::refresh,
                appAttestationProvider,
                { installationIdStore.getOrCreate() },
                bundledDebugCaPemBytes,
            )
            val profileRepository = PelvaniaProductProfileRepository.fromContext(
                appContext,
                { configProvider.load() },
                endpointIdStore,
                { installationIdStore.getOrCreate() },
                bundledDebugCaPemBytes,
            )
            // The gateway combines the product profile repository with the platform's getMe and
            // session saving. Profile reads and writes go through it rather than through the auth
            // client directly.
            val profileGateway = PelvaniaProfileGateway(
                profileRepository::getProfile,
                { session, displayName, avatarUrl, clearAvatar, accountProfile ->
                    profileRepository.updateProfile(session, displayName, avatarUrl, clearAvatar, accountProfile)
                },
                { session ->
                    profileRepository.ensureProfile(session)
                },
                platformAuthClient::getMe,
                sessionStore::save,
            )
            // The session store's save is shared: both the refresh retry and setPassword write the
            // session that the platform client returns.
            return ProfileSettingsRepository(
                currentSessionReader = sessionStore::load,
                sessionSaver = sessionStore::save,
                sessionClearer = sessionStore::clear,
                endpointIdClearer = endpointIdStore::clear,
                appMirrorClearer = appMirrorStore::clear,
                chatMirrorClearer = chatMirrorStore::clear,
                homeMirrorClearer = homeMirrorStore::clear,
                deviceBindingStateClearer = deviceBindingStateStore::clear,
                pushPreferenceReader = pushPreferenceStore::loadOrDefault,
                pushPreferenceSaver = { preferences, chatMessagesEnabled ->
                    preferences.applyToPushPreferences(pushPreferenceStore, chatMessagesEnabled)
                },
                pushPreferenceUpdater = pushPreferenceStore::save,
                pushPreferenceClearer = pushPreferenceStore::clear,
                refreshSessionCall = platformAuthClient::refresh,
                requestAccountDeletionCall = platformAuthClient::requestAccountDeletion,
                getMeCall = profileGateway::getMe,
                getPreferencesCall = nativeAuthApiClient::getPreferences,
                updateDisplayNameCall = profileGateway::updateDisplayName,
                updateAvatarCall = { session, localFilePath ->
                    val avatarUrl = nativeAuthApiClient.uploadAvatar(
                        session,
                        localFilePath,
                        configProvider.load(),
                        bundledDebugCaPemBytes,
                    )
                    profileGateway.updateAvatar(session, avatarUrl)
                },
                clearAvatarCall = { session ->
                    profileGateway.clearAvatar(session)
                },
                uploadPelvaniaProfileAvatarCall = { session, localFilePath ->
                    nativeAuthApiClient.uploadAvatar(
                        session,
                        localFilePath,
                        configProvider.load(),
                        bundledDebugCaPemBytes,
                    )
                },
                setPasswordCall = { session, currentPassword, password ->
                    val updatedSession = platformAuthClient.setPassword(session, currentPassword, password)
                    sessionStore.save(updatedSession)
                },
                getMembershipOverviewCall = commerceRepository::refreshOverview,
                getWalletHistoryCall = { historyType ->
                    commerceRepository.loadWalletHistory(historyType)
                },
                getWalletHistoryPageCall = { historyType, pageSize, pageToken ->
                    commerceRepository.loadWalletHistory(historyType, pageSize, pageToken)
                },
                getMembershipOrderCall = commerceRepository::getOrder,
                cancelMembershipSubscriptionCall = commerceRepository::cancelSubscription,
                prepareMembershipPurchaseCall = commerceRepository::preparePayment,
                updatePreferencesCall = { session, notificationsEnabled, callsEnabled, callRingingTimeoutSec ->
                    nativeAuthApiClient.updateAccountPreferences(
                        session,
                        notificationsEnabled,
                        callsEnabled,
                        callRingingTimeoutSec,
                    )
                },
            )
        }

        /**
         * Only a missing asset yields null. Any other read error propagates out of fromContext.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                null
            }
        }
    }
}
