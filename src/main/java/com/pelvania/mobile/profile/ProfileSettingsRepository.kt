/*
 * Serves the account and profile settings screen and handles profile avatar uploads.
 * ProfileSettingsRepository receives every dependency as a function parameter. Each session-bound
 * action sends its work through withSessionRefreshRetry, together with the stored-session reader,
 * the saver, the refresh call and a clearer used on invalidation. Commerce calls are passed
 * straight to their injected functions. fromContext builds the real stores and clients from one
 * application context and shares them. The top-level functions carry out the avatar upload in
 * three steps: post an upload intent, PUT the bytes to the returned URL with normalized headers
 * over an HTTP/1.1 client, then post a completion and return the media key.
 */
package com.pelvania.mobile.profile

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAccountProfile
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PelvaniaCapabilitySecurityProvider
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.auth.toMirrorJson
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.chat.ChatMirrorStore
import com.pelvania.mobile.commerce.PelvaniaCommerceOrderSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceOverview
import com.pelvania.mobile.commerce.PelvaniaCommercePaymentPreparationSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceRepository
import com.pelvania.mobile.commerce.PelvaniaCommerceSubscriptionSnapshot
import com.pelvania.mobile.commerce.PelvaniaCommerceWalletHistoryPageSnapshot
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.device.DeviceBindingStateStore
import com.pelvania.mobile.home.HomeMirrorStore
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.push.PelvaniaPushPreferenceStore
import com.pelvania.mobile.push.PelvaniaPushPreferences
import com.pelvania.mobile.runtime.RuntimeConfig
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformAppAttestationProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject


/**
 * Each operation is an injected function, so tests can supply only what they need. Network lookups
 * and updates left at their defaults throw IllegalStateException through error() with a message
 * naming the missing operation. Clearers, savers and setPasswordCall default to no-ops, and
 * refreshSessionCall returns its input unchanged. The default getWalletHistoryPageCall ignores
 * page size and token and delegates to getWalletHistoryCall.
 */
class ProfileSettingsRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    internal val sessionClearer: () -> Unit = {},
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
    // Fetches the account profile and then the account preferences, both with the same session,
    // inside the refresh wrapper. The result combines both with the local push preferences.
    suspend fun load(): ProfileSettingsSnapshot {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading profile settings.",
        ) { session ->
            val profile = getMeCall(session)
            val preferences = getPreferencesCall(session)
            // Saves the server preferences but passes back the chat-messages flag that is already
            // stored locally, so loading never overwrites that device-only setting.
            pushPreferenceSaver(preferences, pushPreferenceReader().chatMessagesEnabled)
            // Push preferences are read again after saving, so the snapshot carries whatever the
            // saver just wrote rather than the earlier read.
            ProfileSettingsSnapshot(
                profile,
                preferences,
                pushPreferenceReader(),
            )
        }
    }

    // The display name is trimmed before it is sent. The returned profile is merged into the
    // stored session, so cached session fields match the server.
    suspend fun updateDisplayName(displayName: String): NativeAccountProfile {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating account profile.",
        ) { session ->
            updateDisplayNameCall(session, displayName.trim()).also { profile ->
                persistProfileInSession(session, profile)
            }
        }
    }

    // Only the trimmed path is handed to updateAvatarCall, which does the upload and the profile
    // update. The resulting profile is then merged into the session.
    suspend fun updateAvatar(localFilePath: String): NativeAccountProfile {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before updating account avatar.",
        ) { session ->
            updateAvatarCall(session, localFilePath.trim()).also { profile ->
                persistProfileInSession(session, profile)
            }
        }
    }

    // Passes clearAvatar = true so that the stored session's avatarUrl becomes null, even if the
    // returned profile still carries a URL.
    suspend fun clearAvatar(): NativeAccountProfile {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before clearing account avatar.",
        ) { session ->
            clearAvatarCall(session).also { profile ->
                persistProfileInSession(session, profile, clearAvatar = true)
            }
        }
    }

    // Returns the uploaded media key and does not touch the stored session's profile fields. When
    // no session is stored, the caller's session is used as the current one.
    suspend fun uploadPelvaniaProfileAvatar(
        session: NativeAuthSessionSnapshot,
        localFilePath: String,
    ): String {
        return withSessionRefreshRetry(
            currentSessionReader = { currentSessionReader() ?: session },
            sessionSaver = sessionSaver,
            // Only drop the stored session when it is the one this upload started with.
            sessionInvalidated = {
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

    // The chatMessagesEnabled default is read from local push preferences each time the method is
    // called. The ringing timeout is raised to at least 1, so 0 or -5 is sent as 1 while 30 is
    // sent unchanged.
    suspend fun updatePreferences(
        notificationsEnabled: Boolean,
        callsEnabled: Boolean,
        callRingingTimeoutSec: Int,
        chatMessagesEnabled: Boolean = pushPreferenceReader().chatMessagesEnabled,
    ): NativeAccountPreferences {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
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

    // Writes local push preferences only, with no session or network call involved.
    fun savePushPreferences(preferences: PelvaniaPushPreferences) {
        pushPreferenceUpdater(preferences)
    }

    // For sessions whose authProvider is "platform_native_account", both passwords are sent
    // exactly as typed. For any other provider they are trimmed, so " abc " is sent as "abc".
    suspend fun setPassword(currentPassword: String, password: String) {
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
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

    // This and the following commerce calls skip the session wrapper here and forward directly to
    // their injected functions.
    suspend fun loadMembershipOverview(): PelvaniaCommerceOverview = getMembershipOverviewCall()

    // Page size defaults to 20. The token is forwarded as given, null included.
    suspend fun loadWalletHistory(
        historyType: String,
        pageSize: Int = 20,
        pageToken: String? = null,
    ): PelvaniaCommerceWalletHistoryPageSnapshot =
        getWalletHistoryPageCall(historyType, pageSize, pageToken)

    suspend fun loadMembershipOrder(orderId: String): PelvaniaCommerceOrderSnapshot =
        getMembershipOrderCall(orderId)

    // Sends "user_requested" as the reason when the caller gives none.
    suspend fun cancelMembershipSubscription(
        reason: String = "user_requested",
    ): PelvaniaCommerceSubscriptionSnapshot = cancelMembershipSubscriptionCall(reason)

    suspend fun prepareMembershipPurchase(
        skuId: String,
        channel: String,
    ): PelvaniaCommercePaymentPreparationSnapshot = prepareMembershipPurchaseCall(skuId, channel)

    // Clears local state only, with no network call. The stored session goes first, then the
    // endpoint id, the app, chat and home mirrors, device binding state and push preferences. If
    // one clearer throws, the clearers after it do not run.
    fun logout() {
        sessionClearer()
        endpointIdClearer()
        appMirrorClearer()
        chatMirrorClearer()
        homeMirrorClearer()
        deviceBindingStateClearer()
        pushPreferenceClearer()
    }

    // Only issues the deletion request. It does not call logout or clear any local store itself.
    suspend fun requestAccountDeletion() {
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = { sessionClearer() },
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再注销账号。",
        ) { session ->
            requestAccountDeletionCall(session)
        }
    }

    // Merges a server profile into a copy of the session. Blank or missing server values keep the
    // session's current ones. For example, a displayName of "  " keeps the old name, and a null
    // phoneNumber keeps the stored number.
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
        // rawJson is regenerated from the updated snapshot so the stored JSON mirror holds the
        // same values as the typed fields.
        sessionSaver(updatedSession.copy(rawJson = updatedSession.toMirrorJson()))
    }

    companion object {
        /**
         * Builds the repository from one set of stores and clients that share the application
         * context, one runtime config provider, the endpoint and installation id stores, and the
         * bundled debug CA bytes. Config values are read through lambdas when each request runs,
         * not captured here.
         */
        fun fromContext(context: Context): ProfileSettingsRepository {
            val appContext = context.applicationContext
            val configProvider = pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationIdStore = InstallationIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val appMirrorStore = AppMirrorStore.fromContext(appContext)
            val chatMirrorStore = ChatMirrorStore.fromContext(appContext)
            val homeMirrorStore = HomeMirrorStore.fromContext(appContext)
            val deviceBindingStateStore = DeviceBindingStateStore.fromContext(appContext)
            val pushPreferenceStore = PelvaniaPushPreferenceStore.fromContext(appContext)
            // Null when the asset is absent. In that case every client below is given null for its
            // debug CA.
            val bundledDebugCaPemBytes = loadBundledDebugCaPem(appContext)
            // If loading the capability provider throws or yields no attestation provider, NONE is
            // used, so construction does not fail on it.
            val appAttestationProvider = runCatching {
                PelvaniaCapabilitySecurityProvider.load()?.appAttestationProvider
            }.getOrNull() ?: PlatformAppAttestationProvider.NONE
            // The platform auth client reads and saves sessions through the same session store
            // that this repository uses. It handles refresh, deletion and password changes.
            val platformAuthClient = PlatformPelvaniaAuthClient(
                runtimeConfigProvider = configProvider::read,
                endpointIdProvider = endpointIdStore::ensure,
                installationIdProvider = installationIdStore::ensure,
                httpClient = PelvaniaPlatformHttpClient(
                    { configProvider.read().platformAccountAuthorityHost },
                    bundledDebugCaPemBytes,
                ),
                currentSessionReader = FromContextReadSession(sessionStore),
                sessionSaver = FromContextSaveSession(sessionStore),
                pendingOtpAttemptStore = SecurePlatformTokenStore.fromContext(appContext),
            )
            // Preferences, avatar media intents and preference updates go through this client
            // against the API URL and authority host from runtime config.
            val nativeAuthApiClient = NativeAuthApiClient(
                baseUrlProvider = { configProvider.read().apiUrl },
                authorityHostProvider = { configProvider.read().apiAuthorityHost },
                endpointIdProvider = endpointIdStore::ensure,
                debugCaPem = bundledDebugCaPemBytes,
                appAttestationProvider = appAttestationProvider,
            )
            // The same refresh function is given to the commerce repository, so commerce requests
            // refresh sessions through the platform auth client.
            val refreshSession = FromContextRefreshSession(platformAuthClient)
            val commerceRepository = PelvaniaCommerceRepository.fromContext(
                appContext,
                configProvider::read,
                endpointIdStore,
                refreshSession,
                appAttestationProvider,
                installationIdStore::ensure,
                bundledDebugCaPemBytes,
            )
            val profileRepository = PelvaniaProductProfileRepository.fromContext(
                appContext,
                configProvider::read,
                installationIdStore::ensure,
                bundledDebugCaPemBytes,
            )
            // The gateway combines the product profile repository with the platform's account
            // profile and session saving. Profile reads and writes go through it rather than
            // through the auth client directly.
            val profileGateway = PelvaniaProfileGateway(
                ProfileGatewayGetFunction(profileRepository)::invoke,
                ProfileGatewayUpdateLambda(profileRepository)::invoke,
                ProfileGatewayDisplayNameUpdate(profileRepository)::invoke,
                ProfileGatewayAccountProfileFunction(platformAuthClient)::invoke,
                ProfileGatewaySaveFunction(sessionStore)::invoke,
            )
            // Profile reads, display name updates and avatar clearing go through the gateway.
            // Preference reads and writes use the native auth API client. The two avatar actions
            // combine that client with runtime config and the debug CA.
            return ProfileSettingsRepository(
                currentSessionReader = ReadSessionSnapshot(sessionStore),
                sessionSaver = SessionSaveFunction(sessionStore),
                sessionClearer = FromContextClearUnlessDebugSession(sessionStore),
                endpointIdClearer = endpointIdStore::clear,
                appMirrorClearer = appMirrorStore::clear,
                chatMirrorClearer = chatMirrorStore::clear,
                homeMirrorClearer = FromContextClearHomeMirror(homeMirrorStore),
                deviceBindingStateClearer = FromContextClearDeviceBinding(deviceBindingStateStore),
                pushPreferenceReader = pushPreferenceStore::read,
                pushPreferenceSaver = pushPreferenceStore::saveAccountPreferences,
                pushPreferenceUpdater = pushPreferenceStore::save,
                pushPreferenceClearer = pushPreferenceStore::clear,
                refreshSessionCall = RefreshSession(platformAuthClient),
                requestAccountDeletionCall = RequestAccountDeletion(platformAuthClient),
                getMeCall = LoadAccountProfile(profileGateway),
                getPreferencesCall = GetAccountPreferences(nativeAuthApiClient),
                updateDisplayNameCall = UpdateDisplayName(profileGateway),
                updateAvatarCall = UploadAvatarAndUpdateAction(
                    nativeAuthApiClient,
                    configProvider,
                    bundledDebugCaPemBytes,
                    profileGateway,
                )::invoke,
                clearAvatarCall = profileGateway::clearAvatar,
                uploadPelvaniaProfileAvatarCall = UploadAvatarMediaKeyAction(
                    nativeAuthApiClient,
                    configProvider,
                    bundledDebugCaPemBytes,
                )::invoke,
                setPasswordCall = PasswordUpdateAction(sessionStore, platformAuthClient)::invoke,
                getMembershipOverviewCall = RefreshOverviewFunction(commerceRepository),
                getWalletHistoryCall = RefreshWalletHistoryAction(commerceRepository)::invoke,
                getWalletHistoryPageCall = RefreshWalletHistoryPageAction(commerceRepository)::invoke,
                getMembershipOrderCall = RefreshOrderFunction(commerceRepository)::invoke,
                cancelMembershipSubscriptionCall = CancelSubscriptionFunction(commerceRepository)::invoke,
                prepareMembershipPurchaseCall = FromContextPrepareMembershipPurchase(commerceRepository),
                updatePreferencesCall = FromContextUpdatePreferences(nativeAuthApiClient),
            )
        }

        /**
         * Reads the whole asset into memory. Only a missing asset maps to null; any other I/O
         * error propagates out of fromContext.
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


/**
 * Sent as the "purpose" field of every avatar upload intent.
 */
private const val PROFILE_AVATAR_UPLOAD_PURPOSE = "avatar"
/**
 * Upload timeouts are in milliseconds: 30 s to connect, 180 s each for reading and writing, and
 * 240 s for the whole call.
 */
private const val PROFILE_AVATAR_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L
private const val PROFILE_AVATAR_UPLOAD_READ_TIMEOUT_MS = 180_000L
private const val PROFILE_AVATAR_UPLOAD_WRITE_TIMEOUT_MS = 180_000L
private const val PROFILE_AVATAR_UPLOAD_CALL_TIMEOUT_MS = 240_000L

/**
 * Declared to return Nothing, so it can stand in any expression position. It throws
 * UnsupportedOperationException that names the method.
 */
internal fun unsupported(methodName: String): Nothing {
  throw UnsupportedOperationException("ProfileSettingsRepository missing dependency for $methodName")
}

/**
 * Uploads a local image and returns its media key. It validates the file, posts an upload intent,
 * PUTs the bytes to the intent's URL, then posts the completion. Completion is reached only after
 * a successful PUT, because the upload throws on any non-success status.
 */
internal suspend fun uploadProfileAvatarMediaKey(
  session: NativeAuthSessionSnapshot,
  localFilePath: String,
  apiClient: NativeAuthApiClient,
  runtimeConfig: RuntimeConfig,
  authorityHost: String,
  debugCaPem: ByteArray?
): String {
  val file = File(localFilePath)
  // A missing path or a directory fails here with IllegalArgumentException before any network
  // call.
  if (!file.isFile) {
    throw IllegalArgumentException("头像文件在当前设备上不可用，请重新选择。")
  }
  // The whole file is read into memory on the IO dispatcher, so the suspend caller's thread is not
  // blocked.
  val bytes =
    withContext(Dispatchers.IO) {
      file.readBytes()
    }
  // Empty files are rejected before an intent is created, so the server never sees a sizeBytes of
  // 0.
  if (bytes.isEmpty()) {
    throw IllegalArgumentException("头像文件为空，请重新选择。")
  }
  // A blank name becomes null, which omits fileName from the intent and makes the MIME type fall
  // back to image/jpeg.
  val fileName = file.name.trim().ifEmpty { null }
  val mimeType = resolveAvatarMimeType(fileName = fileName)
  val intentBody = JSONObject()
    .put("purpose", PROFILE_AVATAR_UPLOAD_PURPOSE)
    .put("mimeType", mimeType)
    .put("sizeBytes", bytes.size.toLong())
  if (fileName != null) {
    intentBody.put("fileName", fileName)
  }
  // The intent response must contain mediaKey and uploadUrl; otherwise parsing throws
  // IllegalArgumentException.
  val responseJson = apiClient.postAuthorizedJson(
    session = session,
    path = "/media/upload-intents",
    body = intentBody.toString()
  )
  val uploadIntent = parseProfileAvatarUploadIntent(responseJson = responseJson)
  // The OkHttp execute call blocks, so the PUT runs on the IO dispatcher.
  withContext(Dispatchers.IO) { uploadProfileAvatarBytes(
    uploadUrl = resolveProfileAvatarUploadUrl(
      uploadUrl = uploadIntent.uploadUrl,
      localBackendEnabled = false,
      localUploadBaseUrl = runtimeConfig.apiUrl,
      publicUploadBaseUrl = runtimeConfig.mediaStoragePublicReadEndpoint
    ),
    bytes = bytes,
    requiredHeaders = uploadIntent.requiredHeaders,
    mimeType = mimeType,
    authorityHost = authorityHost,
    debugCaPem = debugCaPem
  ) }
  // The media key is percent-encoded as one path segment. The completion response body is not
  // inspected.
  apiClient.postAuthorizedJson(
    session = session,
    path = "/media/upload-intents/${encodePathSegment(uploadIntent.mediaKey)}/complete",
    body = "{}"
  )
  return uploadIntent.mediaKey
}

// Rewrites a signed public upload URL onto the local backend origin, keeping path, query and fragment.
internal fun resolveProfileAvatarUploadUrl(
  uploadUrl: String,
  localBackendEnabled: Boolean,
  localUploadBaseUrl: String,
  publicUploadBaseUrl: String
): String {
  // The trimmed input is returned unchanged when rewriting is off, the URL is empty, any of the
  // three URLs fails to parse, or the signed URL is not on the public base's origin.
  val trimmed = uploadUrl.trim()
  if (!localBackendEnabled || trimmed.isEmpty()) {
    return trimmed
  }
  val signed = runCatching { URL(trimmed) }.getOrNull() ?: return trimmed
  val publicBase = runCatching { URL(publicUploadBaseUrl.trim()) }.getOrNull() ?: return trimmed
  val localBase = runCatching { URL(localUploadBaseUrl.trim()) }.getOrNull() ?: return trimmed
  if (!sameUrlOrigin(signed, publicBase)) {
    return trimmed
  }
  val query = signed.query?.let { "?$it" }.orEmpty()
  val ref = signed.ref?.let { "#$it" }.orEmpty()
  return "${localBase.protocol}://${localBase.authority}${signed.path}$query$ref"
}

private fun sameUrlOrigin(left: URL, right: URL): Boolean {
  val leftPort = if (left.port >= 0) left.port else left.defaultPort
  val rightPort = if (right.port >= 0) right.port else right.defaultPort
  return left.protocol.equals(right.protocol, ignoreCase = true) &&
    left.host.equals(right.host, ignoreCase = true) &&
    leftPort == rightPort
}

internal fun buildProfileAvatarUrl(baseUrl: String, mediaKey: String): String {
  val normalizedBase = baseUrl.trim().removeSuffix("/")
  require(normalizedBase.isNotEmpty()) { "头像服务地址不可用。" }
  val encodedKey =
    URLEncoder.encode(mediaKey.trim(), StandardCharsets.UTF_8.name())
      .replace("+", "%20")
  require(encodedKey.isNotEmpty()) { "头像媒体标识不可用。" }
  return "$normalizedBase/media/profile-avatars/$encodedKey"
}

/**
 * optString yields "" for a missing field, so absent and blank values both fail the require
 * checks. requiredHeaders is optional and becomes an empty map.
 */
private fun parseProfileAvatarUploadIntent(responseJson: String): ProfileAvatarUploadIntent {
  val payload = JSONObject(responseJson)
  val mediaKey = payload.optString("mediaKey").trim()
  val uploadUrl = payload.optString("uploadUrl").trim()
  require(mediaKey.isNotEmpty()) { "头像上传意图缺少 mediaKey。" }
  require(uploadUrl.isNotEmpty()) { "头像上传意图缺少 uploadUrl。" }
  return ProfileAvatarUploadIntent(
    mediaKey = mediaKey,
    uploadUrl = uploadUrl,
    requiredHeaders = parseProfileUploadRequiredHeaders(payload.optJSONObject("requiredHeaders"))
  )
}

/**
 * Keeps the server's header order through linkedMapOf. Entries whose trimmed name or trimmed value
 * is empty are dropped.
 */
private fun parseProfileUploadRequiredHeaders(headersJson: JSONObject?): Map<String, String> {
  if (headersJson == null) {
    return emptyMap()
  }
  val headers = linkedMapOf<String, String>()
  val headerKeys = headersJson.keys()
  while (headerKeys.hasNext()) {
    val key = headerKeys.next().trim()
    val value = headersJson.optString(key).trim()
    if (key.isNotEmpty() && value.isNotEmpty()) {
      headers[key] = value
    }
  }
  return headers
}

private fun resolveAvatarMimeType(fileName: String?): String {
  val guessed = fileName?.let { URLConnection.guessContentTypeFromName(it) }?.trim().orEmpty()
  return if (guessed.startsWith("image/")) guessed else "image/jpeg"
}

/**
 * PUTs the avatar bytes with the intent's headers. A non-success status throws
 * IllegalStateException that carries the status code and any response body text.
 */
private fun uploadProfileAvatarBytes(
  uploadUrl: String,
  bytes: ByteArray,
  requiredHeaders: Map<String, String>,
  mimeType: String,
  authorityHost: String?,
  debugCaPem: ByteArray?
) {
  val normalizedUploadUrl = uploadUrl.trim()
  require(normalizedUploadUrl.isNotEmpty()) { "头像上传地址不可用。" }
  // URLs recognised as debug mock uploads return without any network traffic.
  if (NativeDebugMockBackend.isDebugUploadUrl(normalizedUploadUrl)) {
    return
  }
  val normalizedMimeType = mimeType.trim().ifEmpty { "image/jpeg" }
  val endpoint = URL(normalizedUploadUrl)
  val authorityOverride = buildTlsAuthorityOverride(endpoint, authorityHost)
  // The Host override is computed on its own and passed to the client builder as well as placed
  // among the request headers.
  val uploadHostHeaderOverride =
    resolveProfileAvatarUploadHostHeaderOverride(
      uploadUrl = normalizedUploadUrl,
      requiredHeaders = requiredHeaders,
      authorityOverride = authorityOverride
    )
  val headers = normalizedProfileAvatarUploadHeaders(
    uploadUrl = normalizedUploadUrl,
    requiredHeaders = requiredHeaders,
    mimeType = normalizedMimeType,
    authorityOverride = authorityOverride
  )
  val request = Request.Builder()
    .url(endpoint)
    .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
    .apply {
      headers.forEach { (name, value) ->
        header(name, value)
      }
    }
    .build()
  // use closes the response, body included, on success and on failure.
  buildProfileAvatarUploadHttpClient(
    uploadEndpoint = endpoint,
    authorityOverride = authorityOverride,
    debugCaPem = debugCaPem,
    hostHeaderOverride = uploadHostHeaderOverride
  ).newCall(request).execute().use { response ->
    if (!response.isSuccessful) {
      // A failure while reading the error body is turned into an empty string, so the thrown
      // message still has the status code.
      val errorText = runCatching { response.body?.string()?.trim().orEmpty() }
        .getOrDefault("")
        .ifEmpty { null }
      throw IllegalStateException(
        listOf(
          "头像上传失败（${response.code}）。",
          errorText.orEmpty()
        ).joinToString(" ").trim()
      )
    }
  }
}

// A required Host header is only kept when it matches the upload endpoint's authority.
internal fun normalizedProfileAvatarUploadHeaders(
  uploadUrl: String,
  requiredHeaders: Map<String, String>,
  mimeType: String,
  authorityOverride: TlsAuthorityOverride? = null
): Map<String, String> {
  // Names and values are trimmed, and empty ones are dropped. Content-Type is added only if the
  // server did not supply one.
  val normalizedHeaders = linkedMapOf<String, String>()
  // A required Host header is kept only when its host and port match the upload URL; otherwise it
  // is null here.
  val requiredHostHeader =
    findRequiredHostHeader(requiredHeaders)
      ?.takeIf { shouldForwardProfileAvatarUploadHostHeader(uploadUrl, it) }
  requiredHeaders.forEach { (name, value) ->
    val trimmedName = name.trim()
    val trimmedValue = value.trim()
    // When the required Host does not match, every entry named host in any case is skipped, not
    // only the first.
    if (trimmedName.equals("host", ignoreCase = true) && requiredHostHeader == null) {
      return@forEach
    }
    if (trimmedName.isNotEmpty() && trimmedValue.isNotEmpty()) {
      normalizedHeaders[trimmedName] = trimmedValue
    }
  }
  if (normalizedHeaders.keys.none { it.equals("content-type", ignoreCase = true) }) {
    normalizedHeaders["Content-Type"] = mimeType
  }
  // With no Host left, the override resolver decides. For a non-matching required Host on a
  // non-loopback URL it returns null, so no Host header is sent. On a loopback URL it returns the
  // TLS override's host.
  if (normalizedHeaders.keys.none { it.equals("host", ignoreCase = true) }) {
    resolveProfileAvatarUploadHostHeaderOverride(
      uploadUrl = uploadUrl,
      requiredHeaders = requiredHeaders,
      authorityOverride = authorityOverride
    )?.let { normalizedHeaders["Host"] = it }
  }
  return normalizedHeaders
}

// Falls back to the TLS authority override's host only when no usable Host header was required,
// or when the upload goes to a loopback address.
internal fun resolveProfileAvatarUploadHostHeaderOverride(
  uploadUrl: String,
  requiredHeaders: Map<String, String>,
  authorityOverride: TlsAuthorityOverride? = null
): String? {
  val requiredHostHeader = findRequiredHostHeader(requiredHeaders)
  if (requiredHostHeader != null &&
    shouldForwardProfileAvatarUploadHostHeader(
      uploadUrl = uploadUrl,
      hostHeader = requiredHostHeader
    )
  ) {
    return requiredHostHeader
  }
  // A required but non-matching Host blocks the fallback unless the URL targets loopback.
  if (requiredHostHeader != null && !isLoopbackProfileAvatarUploadUrl(uploadUrl)) {
    return null
  }
  // Also reached when no Host was required. A blank override value yields null.
  return authorityOverride?.hostHeaderValue?.trim()?.ifEmpty { null }
}

/**
 * Returns the trimmed value of the first entry named host, in any case, that has a non-blank
 * value.
 */
private fun findRequiredHostHeader(requiredHeaders: Map<String, String>): String? {
  return requiredHeaders.entries
    .firstOrNull { entry ->
      entry.key.trim().equals("host", ignoreCase = true) && entry.value.trim().isNotEmpty()
    }
    ?.value
    ?.trim()
    ?.ifEmpty { null }
}

/**
 * Compares only against the literal strings listed. A URL that fails to parse gives an empty host
 * and returns false.
 */
private fun isLoopbackProfileAvatarUploadUrl(uploadUrl: String): Boolean {
  val host = runCatching { URL(uploadUrl.trim()).host.trim().lowercase() }.getOrNull().orEmpty()
  return host == "127.0.0.1" || host == "localhost" || host == "::1"
}

// Compares host[:port] of the header with the endpoint, omitting the scheme's default port on both sides.
internal fun shouldForwardProfileAvatarUploadHostHeader(uploadUrl: String, hostHeader: String): Boolean {
  val endpoint = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
  val endpointHost = endpoint.host.trim().lowercase()
  val endpointPort = if (endpoint.port >= 0) endpoint.port else endpoint.defaultPort
  // For schemes other than http and https, the endpoint's own port is treated as the default, so
  // its authority is the bare host.
  val defaultPort =
    when (endpoint.protocol.lowercase()) {
      "https" -> 443
      "http" -> 80
      else -> endpointPort
    }
  val endpointAuthority =
    if (endpointPort <= 0 || endpointPort == defaultPort) endpointHost else "$endpointHost:$endpointPort"
  val normalizedHeader = hostHeader.trim().lowercase()
  val normalizedAuthority = normalizedHeader.substringBefore('/').substringBefore('?').substringBefore('#')
  val normalizedHost = normalizedAuthority.substringBefore(':').trim()
  val normalizedPort = normalizedAuthority.substringAfter(':', "").trim().toIntOrNull()
  val headerAuthority =
    when {
      normalizedHost.isEmpty() -> ""
      normalizedPort != null -> "$normalizedHost:$normalizedPort"
      endpointPort <= 0 || endpointPort == defaultPort -> normalizedHost
      else -> "$normalizedHost:$endpointPort"
    }
  return headerAuthority.isNotEmpty() && headerAuthority == endpointAuthority
}

/**
 * Uses the shared TLS-compatible builder with the long upload timeouts, then limits the protocol
 * list to HTTP/1.1 only.
 */
private fun buildProfileAvatarUploadHttpClient(
  uploadEndpoint: URL,
  authorityOverride: TlsAuthorityOverride?,
  debugCaPem: ByteArray?,
  hostHeaderOverride: String?
): OkHttpClient {
  return buildTlsCompatOkHttpClient(
    url = uploadEndpoint,
    authorityOverride = authorityOverride,
    debugCaPem = debugCaPem,
    hostHeaderOverride = hostHeaderOverride,
    connectTimeoutMs = PROFILE_AVATAR_UPLOAD_CONNECT_TIMEOUT_MS,
    readTimeoutMs = PROFILE_AVATAR_UPLOAD_READ_TIMEOUT_MS,
    writeTimeoutMs = PROFILE_AVATAR_UPLOAD_WRITE_TIMEOUT_MS,
    callTimeoutMs = PROFILE_AVATAR_UPLOAD_CALL_TIMEOUT_MS
  ).newBuilder()
    .protocols(listOf(Protocol.HTTP_1_1))
    .build()
}

/**
 * Encodes one path segment. "avatars/u 1.jpg" becomes "avatars%2Fu%201.jpg", so slashes in a key
 * cannot add path levels.
 */
private fun encodePathSegment(value: String): String {
  return URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
