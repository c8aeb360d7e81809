package com.pelvania.mobile.binding

import android.content.Context
import com.pelvania.mobile.app.RelationshipClosureRepository
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.PelvaniaCapabilitySecurityProvider
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeRelationshipInvitationDetail
import com.pelvania.mobile.auth.NativeRelationshipInvitationParticipant
import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.chat.ChatMirrorStore
import com.pelvania.mobile.home.HomeMirrorStore
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.records.WorldFeedStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformAppAttestationProvider
import java.io.FileNotFoundException

/**
 * Every remote operation is injected as a function. A repository built without wiring a given
 * operation behaves by that operation's default. Most defaults throw UnsupportedOperationException
 * at call time. walletCallBalance, confirmRelationshipUnpairVerification and readAgentBinding
 * default to returning null instead. The store readers default to null and the writers default to
 * doing nothing. allowTransportDowngrade defaults to false, and relationshipUnpairAttemptStore
 * defaults to null.
 */
internal class RelationshipBindingRepository(
    private val readSessionSnapshot: () -> NativeAuthSessionSnapshot? = { null },
    private val saveSessionSnapshot: (NativeAuthSessionSnapshot) -> Unit = {},
    private val onSessionInvalidated: (String) -> Unit = {},
    private val readMirror: () -> AppMirror? = { null },
    private val saveMirror: (AppMirror) -> Unit = {},
    private val readChatMirror: () -> ChatMirror? = { null },
    private val readHomeMirror: () -> HomeMirror? = { null },
    private val readCallState: () -> CallState? = { null },
    private val clearWorldFeed: (String) -> Unit = {},
    private val refreshSession: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionRefreshResult = {
        throw UnsupportedOperationException()
    },
    private val clearServerSession: suspend (NativeAuthSessionSnapshot) -> Unit = {},
    private val listRelationshipInvitations: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipInvitationList = {
        throw UnsupportedOperationException()
    },
    private val listRelationshipSpaces: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipSpaceList = {
        throw UnsupportedOperationException()
    },
    private val createRelationshipInvitation: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipInvitationCreated = {
        throw UnsupportedOperationException()
    },
    private val readRelationshipInvitation: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeRelationshipInvitationDetail = { _, _ -> throw UnsupportedOperationException() },
    private val confirmRelationshipInvitation: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String,
    ) -> NativeRelationshipInvitationParticipant = { _, _, _, _, _ -> throw UnsupportedOperationException() },
    private val switchRelationshipPrivacyMode: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> NativeRelationshipPrivacyModeSwitch = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val claimRelationshipInvitation: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeRelationshipInvitationParticipant = { _, _ -> throw UnsupportedOperationException() },
    private val rejectRelationshipInvitation: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeRelationshipInvitationParticipant = { _, _ -> throw UnsupportedOperationException() },
    private val requestRelationshipUnpairVerification: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> NativeRelationshipUnpairVerification = { _, _, _ -> throw UnsupportedOperationException() },
    private val revokeRelationshipInvitation: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeRelationshipInvitationParticipant = { _, _ -> throw UnsupportedOperationException() },
    private val relationshipSpaceSetupView: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeRelationshipSpaceSetupView = { _, _ -> throw UnsupportedOperationException() },
    private val walletCallBalance: suspend (NativeAuthSessionSnapshot) -> NativeWalletCallBalance? = { null },
    private val confirmRelationshipUnpairVerification: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> NativeRelationshipUnpairOutcome? = { _, _, _, _ -> null },
    private val readAgentBinding: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> NativeAgentBindingStatus? = { _, _, _, _ -> null },
    private val createRelationshipConfirmation: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        NativeRelationshipClosureConfirmationCreate,
    ) -> NativeRelationshipClosureConfirmation = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val createRelationshipFileRulesVersion: suspend (
        NativeAuthSessionSnapshot,
        String,
        NativeRelationshipFileRulesVersionCreate,
    ) -> NativeRelationshipClosureConfirmation = { _, _, _ -> throw UnsupportedOperationException() },
    private val createRelationshipValuesVersion: suspend (
        NativeAuthSessionSnapshot,
        String,
        NativeRelationshipValuesVersionCreate,
    ) -> NativeRelationshipClosureConfirmation = { _, _, _ -> throw UnsupportedOperationException() },
    private val uploadRelationshipTelegramRevision: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        NativeAuthRelationshipTelegramUploadRequest,
    ) -> NativeRelationshipTelegramRevisionUpload = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val createRelationshipPrimaryBrainVersion: suspend (
        NativeAuthSessionSnapshot,
        String,
        NativeRelationshipPrimaryBrainVersionCreate,
    ) -> NativeRelationshipClosureConfirmation = { _, _, _ -> throw UnsupportedOperationException() },
    private val createRelationshipSpaceFirstExchange: suspend (
        NativeAuthSessionSnapshot,
        String,
        NativeRelationshipSpaceFirstExchangeRequest,
    ) -> NativeRelationshipSpaceFirstExchange = { _, _, _ -> throw UnsupportedOperationException() },
    private val confirmRelationshipManualClosure: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> NativeRelationshipConfirmation = { _, _, _ -> throw UnsupportedOperationException() },
    private val uploadDocumentRevision: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        NativeDocumentRevisionUploadRequest,
    ) -> NativeDocumentRevisionUploadResult = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val allowTransportDowngrade: Boolean = false,
    private val relationshipActiveVersion: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeRelationshipClosureVersion = { _, _ -> throw UnsupportedOperationException() },
    private val relationshipUnpairAttemptStore: RelationshipUnpairAttemptStore? = null,
) {
    // The code is supplied by the caller rather than read from the participant. setupStatus is not
    // passed here, so it takes whatever default the pending-invitation type declares.
    private fun NativeRelationshipInvitationParticipant.toPendingInvitation(
        code: String,
    ): RelationshipBindingPendingInvitation =
        RelationshipBindingPendingInvitation(
            id = invitation.id,
            code = code,
            actorRole = actorRole,
            status = invitation.status,
            counterpartyAccountId = counterpartyAccountId,
            counterpartyDisplayName = counterpartyDisplayName,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
            setupId = invitation.setupId,
        )

    // The counterparty fields come from the detail when present. Each fallback argument is used
    // only when the detail's own value is null, so a fallback never overrides a value the detail
    // already carries. When a setup is present, its id takes precedence over invitation.setupId.
    // Without a setup, setupStatus is null.
    private fun NativeRelationshipInvitationDetail.toPendingInvitation(
        code: String,
        fallbackCounterpartyAccountId: String?,
        fallbackCounterpartyDisplayName: String?,
        fallbackCounterpartyAvatarUrl: String?,
    ): RelationshipBindingPendingInvitation =
        RelationshipBindingPendingInvitation(
            id = invitation.id,
            code = code,
            actorRole = actorRole,
            status = invitation.status,
            counterpartyAccountId = counterpartyAccountId ?: fallbackCounterpartyAccountId,
            counterpartyDisplayName = counterpartyDisplayName ?: fallbackCounterpartyDisplayName,
            counterpartyAvatarUrl = counterpartyAvatarUrl ?: fallbackCounterpartyAvatarUrl,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
            setupId = setup?.id ?: invitation.setupId,
            setupStatus = setup?.status,
        )

    companion object {
        // This builds a fully wired repository backed by the on-device stores and a single shared
        // NativeAuthApiClient. All remote operations and the closure repository go through that
        // same client instance.
        fun fromContext(
            context: Context,
            onSessionInvalidated: (String) -> Unit = {},
        ): RelationshipBindingRepository {
            // Every store and the client below are built from the application context. They
            // therefore hold a context with the application's lifetime rather than the possibly
            // shorter-lived context passed in.
            val applicationContext = context.applicationContext
            val runtimeConfig = RuntimeConfigProvider()
            val endpoints = EndpointIdStore.fromContext(applicationContext)
            val installations = InstallationIdStore.fromContext(applicationContext)
            // The code falls back to PlatformAppAttestationProvider.NONE in two cases. One is when
            // the security provider fails to load, and the other is when the loaded provider has
            // no attestation provider. In either case the client is still built.
            val attestationProvider = PelvaniaCapabilitySecurityProvider.load()?.appAttestationProvider
                ?: PlatformAppAttestationProvider.NONE
            val mirror = SessionMirrorStore.fromContext(applicationContext)
            // The session snapshot store is layered over the session mirror. Reading, saving and
            // clearing the snapshot all go through that mirror.
            val sessionStore = NativeAuthSessionStore(mirror)
            val appMirror = AppMirrorStore.fromContext(applicationContext)
            val chatMirror = ChatMirrorStore.fromContext(applicationContext)
            val homeMirror = HomeMirrorStore.fromContext(applicationContext)
            val callStateStore = CallStateStore.fromContext(applicationContext)
            val worldFeedStore = WorldFeedStore.fromContext(applicationContext)
            // The base URLs, endpoint ids, installation ids and version fields are passed as
            // lambdas. Their values are read each time the client invokes them, not fixed when the
            // client is built. A runtime installation-id override wins over the stored
            // installation id. The stored id is only fetched or created when no override is
            // present.
            val client = NativeAuthApiClient(
                publicBaseUrl = { runtimeConfig.publicMobileApiBaseUrl() },
                backupBaseUrl = { runtimeConfig.backupMobileApiBaseUrl() },
                endpointIds = { endpoints.getOrCreate() },
                debugRootCaPem = loadBundledDebugCaPem(applicationContext),
                installationIds = { runtimeConfig.installationIdOverride() ?: installations.getOrCreate() },
                nativeAppVersionName = { runtimeConfig.version.name },
                nativeAppBuildNumber = { runtimeConfig.version.buildNumber },
                appAttestationProvider = attestationProvider,
            )
            // The closure repository shares the same client. It is used only to look up the active
            // relationship version.
            val relationshipClosureRepository = RelationshipClosureRepository(client, false)
            // Unpair attempts are persisted through this SharedPreferences-backed store, bound to
            // the application context.
            val relationshipUnpairAttemptStore = SharedPreferencesRelationshipUnpairAttemptStore
                .fromContext(applicationContext)

            // This local suspend function forwards directly to the client. It is passed below as a
            // function reference for createRelationshipInvitation.
            suspend fun createRelationshipInvitation(snapshot: NativeAuthSessionSnapshot) =
                client.createRelationshipInvitation(snapshot)

            // The session-invalidation hook clears the local session store first and then forwards
            // the reason. Any outer listener therefore already sees an empty session store. The
            // clearing happens even when the caller passes no listener.
            return RelationshipBindingRepository(
                readSessionSnapshot = sessionStore::read,
                saveSessionSnapshot = sessionStore::save,
                onSessionInvalidated = { reason ->
                    sessionStore.clear()
                    onSessionInvalidated(reason)
                },
                readMirror = appMirror::read,
                saveMirror = appMirror::save,
                readChatMirror = chatMirror::read,
                readHomeMirror = homeMirror::read,
                readCallState = callStateStore::read,
                clearWorldFeed = { accountId -> worldFeedStore.clear(accountId) },
                refreshSession = client::refresh,
                clearServerSession = client::clearServerSession,
                listRelationshipInvitations = client::listRelationshipInvitations,
                listRelationshipSpaces = client::listRelationshipSpaces,
                createRelationshipInvitation = ::createRelationshipInvitation,
                readRelationshipInvitation = { session, code ->
                    client.readRelationshipInvitation(session, code)
                },
                confirmRelationshipInvitation = { session, invitationId, relationshipType, relationshipLabel, decision ->
                    client.confirmRelationshipInvitation(session, invitationId, relationshipType, relationshipLabel, decision)
                },
                switchRelationshipPrivacyMode = client::switchRelationshipPrivacyMode,
                claimRelationshipInvitation = client::claimRelationshipInvitation,
                rejectRelationshipInvitation = client::rejectRelationshipInvitation,
                requestRelationshipUnpairVerification = { session, spaceId, reason ->
                    client.requestRelationshipUnpairVerification(session, spaceId, reason)
                },
                revokeRelationshipInvitation = client::revokeRelationshipInvitation,
                relationshipSpaceSetupView = client::readRelationshipSpaceSetup,
                walletCallBalance = client::readWalletCallBalance,
                confirmRelationshipUnpairVerification = { session, spaceId, verificationId, code ->
                    client.confirmRelationshipUnpairVerification(session, spaceId, verificationId, code)
                },
                readAgentBinding = client::readAgentBinding,
                createRelationshipConfirmation = { session, spaceId, versionId, request ->
                    client.createRelationshipConfirmation(session, spaceId, versionId, request)
                },
                createRelationshipFileRulesVersion = client::createRelationshipFileRulesVersion,
                createRelationshipValuesVersion = client::createRelationshipValuesVersion,
                uploadRelationshipTelegramRevision = { session, spaceId, sourceId, request ->
                    client.uploadRelationshipTelegramRevision(session, spaceId, sourceId, request)
                },
                createRelationshipPrimaryBrainVersion = { session, spaceId, request ->
                    client.createRelationshipPrimaryBrainVersion(session, spaceId, request)
                },
                createRelationshipSpaceFirstExchange = { session, spaceId, request ->
                    client.createRelationshipSpaceFirstExchange(session, spaceId, request)
                },
                confirmRelationshipManualClosure = { session, spaceId, confirmationId ->
                    client.confirmRelationshipManualClosure(session, spaceId, confirmationId).also {
                        // This runs inside also, so it executes only after the closure
                        // confirmation returns normally. If the call throws, the app mirror is
                        // left as it was.
                        appMirror.clear()
                    }
                },
                uploadDocumentRevision = { session, spaceId, documentId, request ->
                    client.uploadDocumentRevision(session, spaceId, documentId, request)
                },
                allowTransportDowngrade = false,
                relationshipActiveVersion = { session, spaceId ->
                    relationshipClosureRepository.activeVersion(session, spaceId)
                },
                relationshipUnpairAttemptStore = relationshipUnpairAttemptStore,
            )
        }

        // Returns null when the root CA is not bundled with the app.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? = try {
            // use closes the asset stream whether or not readBytes completes.
            context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
        } catch (_: FileNotFoundException) {
            // Only a missing asset maps to null. Any other I/O failure while opening or reading
            // the asset propagates to fromContext.
            null
        }
    }
}
