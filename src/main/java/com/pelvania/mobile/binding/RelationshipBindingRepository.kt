/*
 * Drives the client side of relationship binding: code and phone invitations with their preview,
 * claim, confirm, revoke and cancel steps, the binding setup's pet proposal, source disposition
 * and activation, and unpairing. Most remote calls are injected suspend functions run through
 * withSessionRefreshRetry, and most writes send a fresh prefixed UUID as idempotency key. Local
 * state is an AppMirrorSnapshot read through readScopedMirror, with the pending invitation stored
 * inside it as JSON. refreshMirrorFromServer feeds server selection and capabilities into
 * updateMirrorFromSelection, which adopts a relationship space, closes one with an ended boundary,
 * writes an unbound state, or keeps a bound mirror. Unpair attempts live in unpairAttemptStore,
 * keyed by account.
 */
package com.pelvania.mobile.binding

import android.content.Context
import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeActiveSpaceSelection
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeAuthSpace
import com.pelvania.mobile.auth.NativeAuthSpaceMember
import com.pelvania.mobile.auth.NativeRelationshipBindingActivationResponse
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.auth.NativeRelationshipCapabilitySnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationConfirmResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationCreateResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationDetail
import com.pelvania.mobile.auth.NativeRelationshipInvitationParticipant
import com.pelvania.mobile.auth.NativeRelationshipInvitationPreviewResponse
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion
import com.pelvania.mobile.auth.NativeRelationshipPetSourceDisposition
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse
import com.pelvania.mobile.auth.PelvaniaCapabilitySecurityProvider
import com.pelvania.mobile.auth.isNativeRelationshipActiveSpaceType
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.call.CallStateStore
import com.pelvania.mobile.chat.ChatMirrorStore
import com.pelvania.mobile.home.HomeMirrorStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.records.WorldFeedStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import com.platform.sdk.core.PlatformAppAttestationProvider
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

// Holds the session, mirror and network callbacks the binding flow is built on.
class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val sessionInvalidated: (String) -> Unit,
    private val mirrorReader: () -> AppMirrorSnapshot,
    private val mirrorSaver: (AppMirrorSnapshot) -> Unit,
    private val chatMirrorClearer: () -> Unit = {},
    private val homeMirrorClearer: () -> Unit = {},
    private val callStateClearer: () -> Unit = {},
    private val worldFeedMirrorClearer: (String) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val refreshServerMirrorCall: suspend (NativeAuthSessionSnapshot) -> NativeActiveSpaceSelection,
    private val loadCurrentCapabilitiesCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipCapabilitySnapshot?,
    private val loadCurrentSpaceCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSpace?,
    private val createInvitationCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipInvitationCreateResponse,
    private val createInvitationWithIdempotencyCall: (suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationCreateResponse?)? = null,
    private val createPhoneInvitationCall: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeRelationshipInvitationClaimResponse,
    private val listInvitationsCall: suspend (NativeAuthSessionSnapshot, String, String, Int) -> List<NativeRelationshipInvitationParticipant>,
    private val listSpaceMembersCall: suspend (NativeAuthSessionSnapshot, String) -> List<NativeAuthSpaceMember>,
    private val previewInvitationCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationPreviewResponse,
    private val claimInvitationCall: suspend (NativeAuthSessionSnapshot, RelationshipBindingPreview, String) -> NativeRelationshipInvitationClaimResponse,
    private val getInvitationDetailCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationDetail,
    private val loadBindingSetupCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipBindingSetupResponse,
    private val loadCurrentBindingSetupCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipBindingSetupResponse?,
    private val createBindingProposalCall: suspend (NativeAuthSessionSnapshot, String, RelationshipBindingSetupProposalInput, String) -> NativeRelationshipPetProposalVersion,
    private val confirmBindingProposalCall: suspend (NativeAuthSessionSnapshot, String, Int, String) -> NativeRelationshipPetProposalVersion,
    private val setSourceDispositionCall: suspend (NativeAuthSessionSnapshot, String, String, String) -> NativeRelationshipPetSourceDisposition,
    private val activateBindingCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipBindingActivationResponse,
    private val cancelBindingSetupCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipBindingSetupResponse,
    private val confirmInvitationCall: suspend (NativeAuthSessionSnapshot, String, String, String) -> NativeRelationshipInvitationConfirmResponse,
    private val revokeInvitationCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipInvitationActionResponse,
    private val cancelInvitationCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipInvitationActionResponse,
    private val unpairRelationshipCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipUnpairResponse,
    internal val unpairRelationshipWithHeadersCall: suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> NativeRelationshipUnpairResponse =
        UnpairRelationshipInvocation(unpairRelationshipCall),
    private val relationshipLifecycleContractAvailable: Boolean = false,
    private val endedRelationshipBoundaryResolver: suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity? = { _, _ -> null },
    internal val unpairAttemptStore: RelationshipUnpairAttemptStore = ProcessLocalRelationshipUnpairAttemptStore(),
) {
    // Starts null and belongs to this repository instance. Set only by refreshPendingInvitation
    // when the server reports a terminal status, reset at the start of every refresh, and handed
    // out once by consumeLastResolvedTerminalInvitation.
    private var lastResolvedTerminalInvitation: RelationshipBindingPendingInvitation? = null

    // Adapts a NativeAuthApiClient and on-device stores to the function-typed primary constructor.
    // Session reads, saves and invalidation go through adapter objects over sessionStore, mirror
    // reads and saves are method references on appMirrorStore, and each network dependency becomes
    // a reference or lambda on the same apiClient.
    constructor(
        apiClient: NativeAuthApiClient,
        sessionStore: NativeAuthSessionStore,
        appMirrorStore: AppMirrorStore,
        onSessionInvalidated: (String) -> Unit = {},
        chatMirrorClearer: () -> Unit = {},
        homeMirrorClearer: () -> Unit = {},
        callStateClearer: () -> Unit = {},
        worldFeedMirrorClearer: (String) -> Unit = {},
        unpairAttemptStore: RelationshipUnpairAttemptStore = ProcessLocalRelationshipUnpairAttemptStore(),
        relationshipLifecycleContractAvailable: Boolean = false,
        endedRelationshipBoundaryResolver:
            suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity? = { _, _ -> null },
        autoRefreshMirror: Boolean = true,
    ) : this(
        currentSessionReader = ReadSessionSnapshot(sessionStore),
        sessionSaver = SaveSessionSnapshot(sessionStore),
        sessionInvalidated = SessionInvalidationHandler(sessionStore, onSessionInvalidated),
        mirrorReader = appMirrorStore::read,
        mirrorSaver = appMirrorStore::save,
        chatMirrorClearer = chatMirrorClearer,
        homeMirrorClearer = homeMirrorClearer,
        callStateClearer = callStateClearer,
        worldFeedMirrorClearer = worldFeedMirrorClearer,
        refreshSessionCall = apiClient::refreshSession,
        refreshServerMirrorCall = apiClient::getActiveSpaceSelection,
        loadCurrentCapabilitiesCall = apiClient::getCurrentRelationshipCapabilities,
        loadCurrentSpaceCall = apiClient::getCurrentSpace,
        createInvitationCall = { session -> apiClient.createRelationshipInvitation(session) },
        createInvitationWithIdempotencyCall = ApiCreateRelationshipInvitation(apiClient),
        createPhoneInvitationCall = ApiCreateRelationshipInvitationByPhone(apiClient),
        listInvitationsCall = { session, status, role, limit ->
            apiClient.listRelationshipInvitations(session, status, role, limit)
        },
        listSpaceMembersCall = apiClient::listSpaceMembers,
        previewInvitationCall = apiClient::previewRelationshipInvitation,
        claimInvitationCall = ApiClaimRelationshipInvitation(apiClient),
        getInvitationDetailCall = apiClient::getRelationshipInvitation,
        loadBindingSetupCall = apiClient::getRelationshipBindingSetup,
        loadCurrentBindingSetupCall = apiClient::getCurrentRelationshipBindingSetup,
        createBindingProposalCall = ApiCreateRelationshipPetProposalVersion(apiClient),
        confirmBindingProposalCall = ApiConfirmRelationshipPetProposal(apiClient),
        setSourceDispositionCall = ApiSetRelationshipPetSourceDisposition(apiClient),
        activateBindingCall = ApiActivateRelationshipBinding(apiClient),
        cancelBindingSetupCall = ApiCancelRelationshipBindingSetup(apiClient),
        confirmInvitationCall = { session, invitationId, decision, key ->
            apiClient.confirmRelationshipInvitation(session, invitationId, decision, key)
        },
        revokeInvitationCall = { session, invitationId, key ->
            apiClient.revokeRelationshipInvitation(session, invitationId, key)
        },
        cancelInvitationCall = { session, invitationId, key ->
            apiClient.cancelRelationshipInvitation(session, invitationId, key)
        },
        unpairRelationshipCall = { session, spaceId, key -> apiClient.unpairRelationship(session, spaceId, key) },
        unpairRelationshipWithHeadersCall = { session, spaceId, key, headers ->
            apiClient.unpairRelationship(session, spaceId, key, headers)
        },
        relationshipLifecycleContractAvailable = relationshipLifecycleContractAvailable,
        endedRelationshipBoundaryResolver = endedRelationshipBoundaryResolver,
        unpairAttemptStore = unpairAttemptStore,
    )

    // Reads through the injected reader on every call; the repository holds no session of its own.
    fun currentSession(): NativeAuthSessionSnapshot? = currentSessionReader()

    /**
     * Completes an unpair attempt that was left pending for the signed-in account. The attempt is
     * dropped when the mirror moved to another relationship or epoch, and recorded as ended when
     * the backend confirms a matching closure.
     */
    suspend fun recoverPendingUnpairAttempt(): RelationshipBindingMirrorState? {
        // Recovery runs only when the lifecycle contract flag is set, the same flag
        // unpairRelationship requires before it can start an attempt.
        if (!relationshipLifecycleContractAvailable) {
            return null
        }
        val session = currentSessionReader() ?: return null
        // Attempts are stored per trimmed account id, so a blank id leaves nothing to look up.
        val accountId = session.accountId.trim().takeIf { it.isNotEmpty() } ?: return null
        val attempt = unpairAttemptStore.read(accountId) ?: return null
        // readScopedMirror hands back an empty snapshot if the stored mirror belongs to a
        // different account, and that snapshot has no active or ended space.
        val mirror = readScopedMirror()
        val activeSpaceId = mirror.activeRelationshipSpaceIdOrNull()
        // While a relationship is still active, the attempt survives only if it targets that same
        // space and normalized epoch. Any mismatch means the relationship it was meant to end is
        // no longer the active one, so the attempt is dropped and nothing else changes; a match
        // falls through to asking the server.
        if (activeSpaceId != null) {
            val activeEpoch = normalizeRelationshipLifecycleEpoch(mirror.relationshipLifecycleEpoch)
            if (activeSpaceId != attempt.relationshipSpaceId || activeEpoch != attempt.relationshipLifecycleEpoch) {
                unpairAttemptStore.clear(accountId, attempt.idempotencyKey)
                return null
            }
        } else if (
            mirror.endedRelationshipSpaceId?.trim() == attempt.relationshipSpaceId &&
            normalizeRelationshipLifecycleEpoch(mirror.endedRelationshipEpoch) == attempt.relationshipLifecycleEpoch
        ) {
            // No active space, and the mirror already holds this space and epoch as ended: the
            // closure was applied earlier, so only the stored attempt is removed.
            unpairAttemptStore.clear(accountId, attempt.idempotencyKey)
            return mirrorState()
        }
        // Resolver failures keep the attempt for a later recovery. Cancellation is rethrown so
        // coroutine cancellation is not swallowed, and a null result also ends recovery for now.
        val identity = try {
            endedRelationshipBoundaryResolver(session, attempt.relationshipSpaceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        } ?: return null
        // A closure for another space says nothing about this attempt, which stays stored.
        if (identity.relationshipSpaceId.trim() != attempt.relationshipSpaceId) {
            return null
        }
        // An unparsable end time aborts recovery, while an unparsable bound time only skips the
        // ordering check below.
        val endedAt = runCatching { Instant.parse(identity.endedAt.trim()) }.getOrNull() ?: return null
        val boundAt = attempt.relationshipBoundAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // An end before the attempt's bound time belongs to an earlier binding of the same space,
        // for example a closure ending one hour before boundAt, and is ignored.
        if (boundAt != null && endedAt.isBefore(boundAt)) {
            return null
        }
        // The server epoch is checked only when it sends one; with a null epoch the attempt's own
        // epoch is used.
        val closedEpoch = normalizeRelationshipLifecycleEpoch(identity.relationshipLifecycleEpoch)
        if (identity.relationshipLifecycleEpoch != null && closedEpoch != attempt.relationshipLifecycleEpoch) {
            return null
        }
        // The closure is recorded under the attempt's epoch, so when the mirror is bound,
        // recordEndedRelationshipBoundary compares it with the epoch the attempt was made under;
        // that call also clears the matching attempt. Its require failures, such as a mirror now
        // bound to a different space, turn into null.
        return try {
            recordEndedRelationshipBoundary(
                identity.copy(relationshipLifecycleEpoch = attempt.relationshipLifecycleEpoch),
            )
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // Builds the read-only state from the account-scoped mirror; nothing is saved apart from any
    // reset readScopedMirror performs. The binding setup id and status come from the pending
    // invitation JSON rather than mirror fields, and the ended-relationship fields pass through
    // whether or not a space is active.
    fun mirrorState(): RelationshipBindingMirrorState {
        val mirror = readScopedMirror()
        val pendingInvitation = mirror.relationshipPendingJson
            ?.let(PendingInvitationSerializer::fromJson)
        val hasActiveSpace = mirror.activeRelationshipSpaceIdOrNull() != null
        // Mode survives only as "single", or as "relationship" while a relationship space is
        // active. For example a stored " Relationship " with no active space becomes null, as does
        // any other value.
        val sanitizedRelationshipMode = mirror.relationshipMode
            ?.trim()
            ?.lowercase()
            ?.takeIf { it == "single" || (it == "relationship" && hasActiveSpace) }
        // The capability snapshot id, and privatePetId further down, are exposed in single mode or
        // while a space is active, and hidden otherwise.
        val sanitizedRelationshipCapabilityId = mirror.relationshipCapabilitySnapshotId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { sanitizedRelationshipMode == "single" || hasActiveSpace }
        // Relationship-bound fields are only exposed while a relationship space is active.
        return RelationshipBindingMirrorState(
            relationshipBound = hasActiveSpace,
            activeSpaceId = mirror.activeRelationshipSpaceIdOrNull(),
            activeSpaceType = if (hasActiveSpace) mirror.activeSpaceType else null,
            relationshipBoundAt = if (hasActiveSpace) mirror.relationshipBoundAt else null,
            counterpartyAccountId = if (hasActiveSpace) mirror.counterpartAccountId else null,
            counterpartyDisplayName = if (hasActiveSpace) mirror.counterpartDisplayName else null,
            counterpartyRemark = if (hasActiveSpace) mirror.counterpartRemark else null,
            counterpartyAvatarUrl = if (hasActiveSpace) mirror.counterpartAvatarUrl else null,
            counterpartyGender = if (hasActiveSpace) mirror.counterpartGender else null,
            relationshipType = if (hasActiveSpace) mirror.relationshipType else null,
            relationshipLabel = if (hasActiveSpace) mirror.relationshipLabel else null,
            relationshipMode = sanitizedRelationshipMode,
            relationshipLifecycleEpoch = if (hasActiveSpace) mirror.relationshipLifecycleEpoch else null,
            relationshipCapabilitySnapshotId = sanitizedRelationshipCapabilityId,
            relationshipPetId = if (hasActiveSpace) mirror.relationshipPetId else null,
            privatePetId = if (sanitizedRelationshipMode == "single" || hasActiveSpace) {
                mirror.privatePetId
            } else {
                null
            },
            endedRelationshipSpaceId = mirror.endedRelationshipSpaceId,
            endedRelationshipEpoch = mirror.endedRelationshipEpoch,
            endedRelationshipAt = mirror.endedRelationshipAt,
            bindingSetupId = pendingInvitation?.bindingSetupId,
            bindingSetupStatus = pendingInvitation?.bindingSetupStatus,
        )
    }

    // Switches the mirror to single mode with this space recorded as ended, after checking the
    // closure fits the current scope. Throws IllegalArgumentException when the space is blank, the
    // end time is not an instant, or the mirror is bound elsewhere or under another epoch;
    // recoverPendingUnpairAttempt and updateMirrorFromSelection catch it and leave state
    // unchanged.
    fun recordEndedRelationshipBoundary(
        closureIdentity: RelationshipClosureIdentity,
        allowMissingLifecycleEpoch: Boolean = false,
    ): RelationshipBindingMirrorState {
        val relationshipSpaceId = closureIdentity.relationshipSpaceId.trim()
        val endedAt = closureIdentity.endedAt.trim()
        require(relationshipSpaceId.isNotEmpty()) { "ended relationship space is required" }
        // Instant.parse accepts only the ISO-8601 instant form, so a bare date or local time is
        // rejected here.
        require(runCatching { Instant.parse(endedAt) }.isSuccess) {
            "ended relationship boundary must contain a valid server timestamp"
        }
        val current = readScopedMirror()
        val currentBoundSpaceId = current.activeRelationshipSpaceIdOrNull()
        val currentLifecycleEpoch = normalizeRelationshipLifecycleEpoch(current.relationshipLifecycleEpoch)
        val incomingLifecycleEpoch = normalizeRelationshipLifecycleEpoch(closureIdentity.relationshipLifecycleEpoch)
        // An unbound mirror accepts any space; a bound one must be bound to exactly this space.
        require(currentBoundSpaceId == null || currentBoundSpaceId == relationshipSpaceId) {
            "ended relationship boundary does not match the current relationship scope"
        }
        if (currentBoundSpaceId != null) {
            // Epoch rules while bound: both known and equal passes, both missing passes only with
            // allowMissingLifecycleEpoch, and one side missing throws. For example current "3"
            // with incoming "4" fails, and current "3" with incoming null fails too.
            when {
                currentLifecycleEpoch != null && incomingLifecycleEpoch != null ->
                    require(currentLifecycleEpoch == incomingLifecycleEpoch) {
                        "ended relationship boundary does not match the current relationship lifecycle"
                    }
                allowMissingLifecycleEpoch && currentLifecycleEpoch == null && incomingLifecycleEpoch == null -> Unit
                else -> throw IllegalArgumentException("ended relationship boundary requires an authoritative relationship lifecycle")
            }
        }
        // The closure's epoch wins; the mirror's is used only when the closure has none.
        val recordedLifecycleEpoch = incomingLifecycleEpoch ?: currentLifecycleEpoch
        // isBound false with no space clears the counterpart, type, label, relationship pet and
        // capability snapshot id, while the passed privatePetId survives because mode "single"
        // makes updateMirror keep it.
        updateMirror(
            isBound = false,
            spaceId = null,
            relationshipMode = "single",
            relationshipCapabilitySnapshotId = null,
            privatePetId = current.privatePetId,
            endedRelationshipSpaceId = relationshipSpaceId,
            endedRelationshipEpoch = recordedLifecycleEpoch,
            endedRelationshipAt = endedAt,
            counterpartUpdateMode = CounterpartUpdateMode.CLEAR,
        )
        // The pending invitation and the chat, home and call mirrors all belong to the ended
        // relationship, so they are cleared after the mirror write.
        clearPendingInvitation()
        clearBoundFeatureMirrors()
        // Only this space's world feed is cleared.
        worldFeedMirrorClearer(relationshipSpaceId)
        // A stored unpair attempt is removed only when it targets this same space and recorded
        // epoch, so an attempt for another relationship stays.
        currentSessionReader()?.accountId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { accountId ->
                clearUnpairAttemptIfMatching(accountId, relationshipSpaceId, recordedLifecycleEpoch)
            }
        return mirrorState()
    }

    // Sets or clears the local remark on the counterpart; a blank remark becomes null. Nothing
    // checks whether a counterpart is mirrored, and updateMirror later drops the remark when the
    // counterpart changes.
    fun updateCounterpartyRemark(remark: String?) {
        val current = readScopedMirror()
        mirrorSaver(
            current.copy(
                accountId = scopedAccountId(current),
                counterpartRemark = remark?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
    }

    // Parsed from the mirror JSON on each call; null when none is stored.
    fun pendingInvitation(): RelationshipBindingPendingInvitation? {
        return readScopedMirror().relationshipPendingJson
            ?.let(PendingInvitationSerializer::fromJson)
    }

    // Read-and-reset, so a terminal invitation from refreshPendingInvitation is handed out at most
    // once.
    fun consumeLastResolvedTerminalInvitation(): RelationshipBindingPendingInvitation? {
        val invitation = lastResolvedTerminalInvitation
        lastResolvedTerminalInvitation = null
        return invitation
    }

    // Pulls the active space selection, capability snapshot and current space from the server and
    // rewrites the mirror through updateMirrorFromSelection. Relationship authority failures do
    // not throw: the mirror goes through failClosedRelationshipAuthority and the resulting state
    // is returned.
    suspend fun refreshMirrorFromServer(): RelationshipBindingMirrorState {
        // Throws IllegalStateException before any network call when signed out; this sits outside
        // the try, so it never becomes a fail-closed state.
        checkNotNull(currentSessionReader()) { "登录后才能管理关系绑定。" }
        try {
            // No invalidation callback is passed here, unlike most of the action methods below.
            return withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                sessionInvalidated = null,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "登录后才能管理关系绑定。",
            ) { session ->
                var selection = refreshServerMirrorCall(session)
                // A missing capability snapshot becomes a 503 NativeAuthApiException; 503 is in
                // RELATIONSHIP_AUTHORITY_FAILURE_STATUS_CODES, so the catch below closes the
                // mirror instead of applying a selection without capabilities.
                val capabilities = loadCurrentCapabilitiesCall(session)
                    ?: throw NativeAuthApiException(
                        statusCode = HttpURLConnection.HTTP_UNAVAILABLE,
                        message = "当前关系能力快照不可用，已拒绝使用旧关系镜像。",
                    )
                val currentSpace = try {
                    loadCurrentSpaceCall(session)
                } catch (exception: NativeAuthApiException) {
                    // Only "not found" means there is no current space; every other failure propagates.
                    if (exception.statusCode == HttpURLConnection.HTTP_NOT_FOUND) null else throw exception
                }
                // When the current space matches the selection, fill in the relationship details it lacks.
                if (currentSpace != null && currentSpace.id.trim() == selection.activeSpaceId?.trim()) {
                    // Only null selection fields are filled from the current space; values the
                    // selection already has are kept.
                    selection = selection.copy(
                        relationshipType = selection.relationshipType ?: currentSpace.relationshipType,
                        relationshipLabel = selection.relationshipLabel ?: currentSpace.relationshipLabel,
                        relationshipLifecycle = selection.relationshipLifecycle ?: currentSpace.relationshipLifecycle,
                    )
                }
                updateMirrorFromSelection(session, selection, capabilities)
            }
        } catch (error: NativeAuthApiException) {
            // Applied to errors that escape the session retry: a listed status or the
            // contract-blocked code closes the mirror and returns state. For example 503 closes
            // it, while 409 is rethrown.
            if (error.statusCode in RELATIONSHIP_AUTHORITY_FAILURE_STATUS_CODES ||
                error.code == "RELATIONSHIP_BFF_CONTRACT_BLOCKED"
            ) {
                // Relationship authority failures close the local relationship mirror.
                failClosedRelationshipAuthority()
                return mirrorState()
            }
            throw error
        } catch (error: IllegalArgumentException) {
            // An IllegalArgumentException escaping the refresh is handled the same way as an
            // authority failure.
            failClosedRelationshipAuthority()
            return mirrorState()
        }
    }

    // Returns the current binding setup, or null when the server answers 404, 410 or the
    // contract-blocked code. The session check throws IllegalStateException before any call;
    // runCatching also catches cancellation, but getOrElse rethrows everything except those API
    // errors, cancellation included.
    suspend fun loadCurrentBindingSetup(): NativeRelationshipBindingSetupResponse? {
        currentSessionReader()
            ?: error("登录后才能管理关系绑定。")
        return runCatching {
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                sessionInvalidated = null,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "登录后才能管理关系绑定。",
            ) { snapshot ->
                loadCurrentBindingSetupCall(snapshot)
            }
        }.getOrElse { error ->
            if (error is NativeAuthApiException &&
                (
                    error.statusCode == 404 ||
                        error.statusCode == 410 ||
                        error.code == "RELATIONSHIP_BFF_CONTRACT_BLOCKED"
                    )
            ) {
                null
            } else {
                throw error
            }
        }
    }

    // Trims the setup id and the three core identity fields, validates them locally, then sends
    // the proposal with a fresh idempotency key. Other input fields are sent unchanged.
    suspend fun createBindingProposal(
        setupId: String,
        input: RelationshipBindingSetupProposalInput,
    ): NativeRelationshipPetProposalVersion {
        val normalizedSetupId = setupId.trim()
        require(normalizedSetupId.isNotEmpty()) { "当前没有可设置的关系准备流程。" }
        val normalizedInput = input.copy(
            coreIdentityDisplayName = input.coreIdentityDisplayName.trim(),
            coreIdentitySpecies = input.coreIdentitySpecies.trim(),
            coreIdentityVisualPresetId = input.coreIdentityVisualPresetId.trim(),
        )
        require(normalizedInput.coreIdentityDisplayName.isNotEmpty()) { "请填写关系宠物昵称。" }
        // Species must start with a lowercase letter followed by lowercase letters, digits or
        // underscores: "cat_2" passes, "Cat" and "2cat" fail.
        require(normalizedInput.coreIdentitySpecies.matches(Regex("^[a-z][a-z0-9_]*$"))) {
            "关系宠物物种标识格式无效。"
        }
        // The preset must start with a letter or digit and may then contain dots, underscores and
        // hyphens: "preset-1.v2" passes, ".preset" fails.
        require(normalizedInput.coreIdentityVisualPresetId.matches(Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$"))) {
            "关系宠物视觉预设格式无效。"
        }
        // The key is built inside the block, so each run of the block sends a different key.
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            createBindingProposalCall(
                snapshot,
                normalizedSetupId,
                normalizedInput,
                createIdempotencyKey("relationship-proposal"),
            )
        }
    }

    // Confirms one proposal version of a setup; the version must be 1 or higher and the setup id
    // non-blank before any network call.
    suspend fun confirmBindingProposal(
        setupId: String,
        proposalVersion: Int,
    ): NativeRelationshipPetProposalVersion {
        val normalizedSetupId = setupId.trim()
        require(normalizedSetupId.isNotEmpty()) { "当前没有可确认的关系准备流程。" }
        require(proposalVersion > 0) { "关系宠物方案版本无效。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            confirmBindingProposalCall(
                snapshot,
                normalizedSetupId,
                proposalVersion,
                createIdempotencyKey("relationship-proposal-confirm"),
            )
        }
    }

    suspend fun setBindingSourceDisposition(
        setupId: String,
        action: String,
    ): NativeRelationshipPetSourceDisposition {
        val normalizedSetupId = setupId.trim()
        // " Retain_Private " becomes "retain_private"; only retain_private and
        // retire_after_activation pass the check below.
        val normalizedAction = action.trim().lowercase()
        require(normalizedSetupId.isNotEmpty()) { "当前没有可设置的关系准备流程。" }
        require(
            normalizedAction == "retain_private" ||
                normalizedAction == "retire_after_activation"
        ) { "关系宠物来源处置无效。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            setSourceDispositionCall(
                snapshot,
                normalizedSetupId,
                normalizedAction,
                createIdempotencyKey("relationship-source-disposition"),
            )
        }
    }

    // Activates the setup and then refreshes the mirror inside the same retry block, so the
    // response is returned only after the mirror reflects the server's new binding state.
    suspend fun activateBindingSetup(setupId: String): NativeRelationshipBindingActivationResponse {
        val activeSetupId = setupId.trim()
        require(activeSetupId.isNotEmpty()) { "当前没有可激活的关系准备流程。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            val response = activateBindingCall(
                snapshot,
                activeSetupId,
                createIdempotencyKey("relationship-activate"),
            )
            // refreshMirrorFromServer turns authority failures into a closed mirror without
            // throwing; any other exception it raises reaches the caller in place of the
            // activation response.
            refreshMirrorFromServer()
            response
        }
    }

    // Cancels a setup on the server only; neither the mirror nor the stored pending invitation is
    // touched here.
    suspend fun cancelBindingSetup(setupId: String): NativeRelationshipBindingSetupResponse {
        val activeSetupId = setupId.trim()
        require(activeSetupId.isNotEmpty()) { "当前没有可取消的关系准备流程。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            cancelBindingSetupCall(
                snapshot,
                activeSetupId,
                createIdempotencyKey("relationship-setup-cancel"),
            )
        }
    }

    // Creates a code invitation and stores it as the pending invitation with this account as
    // inviter. Passes no invalidation callback to withSessionRefreshRetry.
    suspend fun createInvitation(): RelationshipBindingGeneratedCode {
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = null,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            val idempotencyKey = createIdempotencyKey("relationship-code")
            // Falls back to the plain create call when no idempotent call is set or it yields nothing.
            val response = createInvitationWithIdempotencyCall?.invoke(
                snapshot,
                idempotencyKey,
            ) ?: createInvitationCall(snapshot)
            // toGeneratedCode throws IllegalStateException when the response has no code, before
            // the pending invitation is saved, so nothing is stored for a codeless response.
            response.toGeneratedCode().also {
                savePendingInvitation(response.toPendingInvitation())
            }
        }
    }

    // Normalizes and validates the phone number and relationship type before any network call,
    // then stores the phone invitation as pending.
    suspend fun createInvitationByPhone(
        phoneNumber: String,
        relationshipType: String,
    ): RelationshipBindingPendingInvitation {
        // For example "130 0000 0000" becomes "+8613000000000", which passes validation; an
        // unknown type such as "family" throws IllegalArgumentException.
        val normalizedPhone = normalizeRelationshipBindingPhoneNumber(phoneNumber)
        require(isValidRelationshipBindingPhoneNumber(normalizedPhone)) { "请输入有效的手机号。" }
        val selectedRelationshipType = RelationshipBindingType.fromWire(relationshipType)
            ?: throw IllegalArgumentException("请选择绑定关系类型。")
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            val response = createPhoneInvitationCall(
                snapshot,
                normalizedPhone,
                selectedRelationshipType.wireValue,
                selectedRelationshipType.displayLabel,
                createIdempotencyKey("relationship-phone"),
            )
            // The stored invitation has an empty code and a fixed placeholder display name, with
            // the claimed account as counterparty.
            response.toPhonePendingInvitation().also { pendingInvitation ->
                savePendingInvitation(pendingInvitation)
            }
        }
    }

    // Read-only: looks up a code and maps it to a preview tagged with the "claimant" role hint;
    // the mirror is not touched.
    suspend fun previewInvitation(code: String): RelationshipBindingPreview {
        val normalizedCode = code.trim()
        require(normalizedCode.isNotEmpty()) { "请输入绑定码。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { snapshot ->
            previewInvitationCall(snapshot, normalizedCode).toPreview(normalizedCode, "claimant")
        }
    }

    // Claims with the trimmed code and stores the result as the claimant's pending invitation,
    // with the preview's candidate as counterparty.
    suspend fun claimInvitation(
        preview: RelationshipBindingPreview
    ): NativeRelationshipInvitationClaimResponse {
        val normalizedCode = preview.code.trim()
        require(normalizedCode.isNotEmpty()) { "请输入绑定码。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val response = claimInvitationCall(
                session,
                preview.copy(code = normalizedCode),
                createIdempotencyKey("relationship-claim")
            )
            // Type and label fall back to the preview's when the response has none; status, claim
            // and confirm times, decision and space id take the response's values, null included.
            val resolvedPreview = preview.copy(
                invitationStatus = response.invitation.status,
                relationshipType = response.invitation.relationshipType ?: preview.relationshipType,
                relationshipLabel = response.invitation.relationshipLabel ?: preview.relationshipLabel,
                claimedAt = response.invitation.claimedAt,
                confirmedAt = response.invitation.confirmedAt,
                decision = response.invitation.decision,
                spaceId = response.invitation.spaceId
            )
            savePendingInvitation(
                resolvedPreview.toPendingInvitation("claimant")
            )
            response
        }
    }

    // Reconciles the stored or fallback pending invitation with the server and decides whether to
    // keep it. Returns null when nothing is pending, when an accepted invitation needs no further
    // setup, or when the invitation reached a terminal status.
    suspend fun refreshPendingInvitation(
        fallbackPendingInvitation: RelationshipBindingPendingInvitation? = null
    ): RelationshipBindingPendingInvitation? {
        // Reset first, so after a failed refresh no earlier terminal invitation is left to
        // consume.
        lastResolvedTerminalInvitation = null
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val pendingInvitation = pendingInvitation() ?: fallbackPendingInvitation
            // With nothing stored or passed in, the first open invitation from the server list is
            // used instead.
            val refreshed = refreshPendingInvitationFromServer(session, pendingInvitation)
            if (refreshed == null) {
                clearPendingInvitation()
                return@withSessionRefreshRetry null
            }
            // Accepted invitations refresh the relationship mirror; they stay pending only while
            // the setup waits for inviter confirmation or final setup.
            if (refreshed.invitationStatus == "accepted") {
                val shouldKeepSetupInvitation = refreshed.bindingSetupStatus in setOf(
                    "awaiting_inviter_confirmation",
                    "final_setup"
                )
                // This refresh clears the stored pending invitation once a relationship space is
                // adopted, so a setup invitation has to be saved after it, not before.
                refreshMirrorFromServer()
                if (shouldKeepSetupInvitation) {
                    savePendingInvitation(refreshed)
                    return@withSessionRefreshRetry refreshed
                }
                clearPendingInvitation()
                return@withSessionRefreshRetry null
            }
            // Terminal statuses are kept in lastResolvedTerminalInvitation for one consume call
            // and removed from the mirror.
            if (refreshed.invitationStatus in setOf("rejected", "revoked", "cancelled", "expired")) {
                lastResolvedTerminalInvitation = refreshed
                clearPendingInvitation()
                return@withSessionRefreshRetry null
            }
            // Any other status, such as pending or claimed, is saved back with the refreshed
            // fields.
            savePendingInvitation(refreshed)
            refreshed
        }
    }

    // Revokes an invitation this account issued. The invitation is resolved from the mirror, then
    // the fallback, then the server's open list for that exact id.
    suspend fun revokePendingInvitation(
        invitationId: String,
        fallbackPendingInvitation: RelationshipBindingPendingInvitation? = null
    ): NativeRelationshipInvitationActionResponse {
        val normalizedInvitationId = invitationId.trim()
        require(normalizedInvitationId.isNotEmpty()) { "当前没有可撤销的绑定码。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val pendingInvitation = resolvePendingInvitationForAction(
                session = session,
                invitationId = normalizedInvitationId,
                fallbackPendingInvitation = fallbackPendingInvitation
            ) ?: error("当前没有可撤销的绑定码。")
            // Only the inviter of a still pending invitation may revoke; the check runs after
            // resolution, so an invitation found only on the server is checked too.
            require(pendingInvitation.actorRole == "inviter" && pendingInvitation.invitationStatus == "pending") {
                "只有自己发出的待处理绑定码才能撤销。"
            }
            val response = revokeInvitationCall(
                session,
                normalizedInvitationId,
                createIdempotencyKey("relationship-revoke")
            )
            // Clears whatever pending invitation the mirror holds once the server call returns.
            clearPendingInvitation()
            response
        }
    }

    // Withdraws a claim this account made, resolving the invitation the same way as
    // revokePendingInvitation.
    suspend fun cancelPendingInvitation(
        invitationId: String,
        fallbackPendingInvitation: RelationshipBindingPendingInvitation? = null
    ): NativeRelationshipInvitationActionResponse {
        val normalizedInvitationId = invitationId.trim()
        require(normalizedInvitationId.isNotEmpty()) { "当前没有可取消的绑定请求。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val pendingInvitation = resolvePendingInvitationForAction(
                session = session,
                invitationId = normalizedInvitationId,
                fallbackPendingInvitation = fallbackPendingInvitation
            ) ?: error("当前没有可取消的绑定请求。")
            // Only the claimant of an invitation in claimed status may cancel.
            require(pendingInvitation.actorRole == "claimant" && pendingInvitation.invitationStatus == "claimed") {
                "只有已发出的绑定请求才能取消。"
            }
            val response = cancelInvitationCall(
                session,
                normalizedInvitationId,
                createIdempotencyKey("relationship-cancel")
            )
            clearPendingInvitation()
            response
        }
    }

    // Sends accept or reject for an invitation, then makes the mirror agree with the outcome.
    // Reject clears the relationship locally; accept refreshes from the server and clears locally
    // if the server does not report a binding.
    suspend fun confirmInvitation(
        invitationId: String,
        decision: String,
    ): NativeRelationshipInvitationConfirmResponse {
        // Case-insensitive: " Accept " becomes "accept"; anything else but accept or reject fails
        // before the call. The decision is also part of the key prefix, for example
        // relationship-accept followed by a UUID.
        val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
        require(normalizedDecision == "accept" || normalizedDecision == "reject") { "绑定确认操作无效。" }
        val (_, response) = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { session ->
            session to confirmInvitationCall(
                session,
                invitationId.trim(),
                normalizedDecision,
                createIdempotencyKey("relationship-$normalizedDecision"),
            )
        }
        // Passing null for the ended fields keeps an ended boundary already stored, because
        // updateMirror carries it over when no space is requested.
        if (normalizedDecision != "accept") {
            // Drop the counterpart from the local mirror; the relationship is not bound.
            updateMirror(
                false, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, CounterpartUpdateMode.CLEAR,
            )
            clearPendingInvitation()
            return response
        }
        // Cancellation propagates unchanged; any other refresh failure clears the pending
        // invitation and throws IllegalStateException with the cause attached, since the server
        // has already taken the accept.
        val state = try {
            refreshMirrorFromServer()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            clearPendingInvitation()
            throw IllegalStateException("绑定已确认，但客户端未能确认关系状态，请稍后重试。", throwable)
        }
        // A refresh that does not report a binding is treated like a reject, and the chat, home
        // and call mirrors are cleared as well.
        if (!state.relationshipBound) {
            updateMirror(
                false, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, CounterpartUpdateMode.CLEAR,
            )
            clearPendingInvitation()
            clearBoundFeatureMirrors()
            return response
        }
        // When bound, updateMirrorFromSelection has already cleared the pending invitation on
        // adopting the space, so this call usually finds nothing and returns without saving.
        clearPendingInvitation()
        return response
    }

    // Starts an unpair for the active relationship. Every precondition is checked against the
    // mirror before any network call: the lifecycle flag, a non-blank space id equal to the active
    // relationship space, and non-empty authority headers derived from the mirror.
    suspend fun unpairRelationship(spaceId: String): NativeRelationshipUnpairResponse {
        require(relationshipLifecycleContractAvailable) { "关系解绑与过渡期功能尚未发布，请稍后重试。" }
        val relationshipSpaceId = spaceId.trim()
        require(relationshipSpaceId.isNotEmpty()) { "当前没有可解除的关系。" }
        // The mirror and headers are captured once, outside the retry block, so every run of the
        // block uses the same snapshot.
        val mirror = readScopedMirror()
        require(mirror.activeRelationshipSpaceIdOrNull() == relationshipSpaceId) { "当前关系能力快照不可用，无法解除关系。" }
        val authorityHeaders = mirror.relationshipAuthorityHeaders()
        require(authorityHeaders.isNotEmpty()) { "当前关系生命周期授权不可用，无法解除关系。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { session ->
            unpairRelationshipWithAuthority(session, mirror, relationshipSpaceId, authorityHeaders)
        }
    }

    // Verifies the server's closure boundary still belongs to the locally active relationship and epoch.
    internal suspend fun resolveServerConfirmedUnpairBoundary(
        session: NativeAuthSessionSnapshot,
        relationshipSpaceId: String,
        relationshipLifecycleEpoch: String,
        responseEndedAt: String?,
    ): RelationshipClosureIdentity {
        // Re-reads the mirror, so a space switch or epoch change while the unpair request was in
        // flight rejects the result with IllegalArgumentException.
        val mirror = readScopedMirror()
        require(mirror.activeRelationshipSpaceIdOrNull() == relationshipSpaceId) { "当前关系空间已切换，客户端拒绝应用过期的关系解除结果。" }
        require(normalizeRelationshipLifecycleEpoch(mirror.relationshipLifecycleEpoch) == relationshipLifecycleEpoch) {
            "当前关系生命周期已更新，客户端拒绝应用过期的关系解除结果。"
        }
        // Resolver failures and a null result both become IllegalStateException saying the unpair
        // was submitted but not yet confirmed; cancellation is rethrown.
        val closure = try {
            endedRelationshipBoundaryResolver(session, relationshipSpaceId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            throw IllegalStateException("解除关系已提交，但客户端未能从服务端确认关系状态，请稍后重试。", throwable)
        } ?: throw IllegalStateException("解除关系已提交，但服务端尚未返回关系收口边界，请稍后重试。")
        require(closure.relationshipSpaceId.trim() == relationshipSpaceId) { "服务端返回了其他关系的收口边界，客户端保留当前关系状态。" }
        // When the unpair response carried an end time it must name the same instant as the
        // closure; the comparison is on parsed instants, so "...:00Z" and "...:00.000Z" match.
        if (responseEndedAt != null) {
            require(relationshipEndInstantsMatch(closure.endedAt, responseEndedAt)) { "解绑响应与服务端关系收口边界不一致，客户端保留当前关系状态。" }
        }
        // A closure epoch is checked only when present; the returned copy carries the local epoch.
        val closureEpoch = normalizeRelationshipLifecycleEpoch(closure.relationshipLifecycleEpoch)
        if (closure.relationshipLifecycleEpoch != null) {
            require(closureEpoch == relationshipLifecycleEpoch) { "服务端返回的关系生命周期与当前关系不匹配，客户端保留当前关系状态。" }
        }
        return closure.copy(relationshipLifecycleEpoch = relationshipLifecycleEpoch)
    }

    // False when either side does not parse as an instant.
    private fun relationshipEndInstantsMatch(first: String, second: String): Boolean {
        val firstInstant = runCatching { Instant.parse(first.trim()) }.getOrNull() ?: return false
        val secondInstant = runCatching { Instant.parse(second.trim()) }.getOrNull() ?: return false
        return firstInstant == secondInstant
    }

    // Merges relationship and counterpart fields into the current mirror snapshot and saves it.
    private fun updateMirror(
        isBound: Boolean,
        spaceId: String?,
        spaceType: String? = null,
        boundAt: String? = null,
        relationshipType: String? = null,
        relationshipLabel: String? = null,
        relationshipMode: String? = null,
        relationshipEpoch: String? = null,
        relationshipCapabilitySnapshotId: String? = null,
        relationshipPetId: String? = null,
        privatePetId: String? = null,
        endedRelationshipSpaceId: String? = null,
        endedRelationshipEpoch: String? = null,
        endedRelationshipAt: String? = null,
        counterpart: RelationshipCounterpartMirror? = null,
        counterpartUpdateMode: CounterpartUpdateMode,
    ) {
        // Reads the raw mirror rather than readScopedMirror; the write below still tags it with
        // scopedAccountId.
        val currentMirror = mirrorReader()
        val requestedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() }
        val currentEndedSpaceId = currentMirror.endedRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        // An explicit ended space wins; otherwise the stored one carries over only when no active
        // space is requested or the request names that same space.
        val normalizedEndedSpaceId = endedRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: currentEndedSpaceId.takeIf { requestedSpaceId == null || requestedSpaceId == it }
        // An ended space is only kept while the requested space is absent or matches the stored ended space.
        val effectiveEndedSpaceId = normalizedEndedSpaceId?.takeIf {
            requestedSpaceId == null || requestedSpaceId == currentEndedSpaceId
        }
        // For example with stored ended "s1", requesting "s2" drops the ended boundary and
        // requesting none keeps it. The ended epoch is the explicit one, else the stored one only
        // while the ended space is unchanged; the ended time is the explicit one, else the stored
        // one.
        val normalizedEndedEpoch = effectiveEndedSpaceId?.let {
            normalizeRelationshipLifecycleEpoch(endedRelationshipEpoch)
                ?: currentMirror.endedRelationshipEpoch
                    ?.takeIf { effectiveEndedSpaceId == currentEndedSpaceId }
                    ?.let(::normalizeRelationshipLifecycleEpoch)
        }
        val normalizedEndedAt = effectiveEndedSpaceId?.let {
            endedRelationshipAt
                ?.trim()
                ?.takeIf { value -> value.isNotEmpty() }
                ?: currentMirror.endedRelationshipAt?.trim()?.takeIf { value -> value.isNotEmpty() }
        }
        // True only when a space is requested and equals the mirror's current active space; it
        // gates carrying over the stored mode, relationship pet and private pet.
        val requestedSpaceMatchesMirror = requestedSpaceId?.let { it == currentMirror.activeSpaceId?.trim() } == true
        // Only "single" and "relationship" count as a provided mode; anything else is treated as
        // not provided.
        val providedRelationshipMode = relationshipMode
            ?.trim()
            ?.lowercase()
            ?.takeIf { it == "single" || it == "relationship" }
        val relationshipMode = providedRelationshipMode
            ?: currentMirror.relationshipMode?.trim()?.lowercase()
        // Bound or single-mode writes may keep the capability snapshot id and private pet id; an
        // unbound write without single mode loses both.
        val isSingleMode = isBound || relationshipMode == "single"
        val currentCounterpartAccountId = currentMirror.counterpartAccountId?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartDisplayName = currentMirror.counterpartDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartRemark = currentMirror.counterpartRemark?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartAvatarUrl = currentMirror.counterpartAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartGender = currentMirror.counterpartGender?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartAccountId = counterpart?.accountId?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartDisplayName = counterpart?.displayName?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartAvatarUrl = counterpart?.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartGender = counterpart?.gender?.trim()?.takeIf { it.isNotEmpty() }
        // Same counterparty needs both ids present and equal; then stored display name, avatar and
        // gender fill gaps in the incoming data, otherwise they are dropped.
        val sameCounterparty = currentCounterpartAccountId != null &&
            incomingCounterpartAccountId != null &&
            currentCounterpartAccountId == incomingCounterpartAccountId
        val effectiveCounterpartDisplayName = incomingCounterpartDisplayName
            ?: currentCounterpartDisplayName.takeIf { sameCounterparty }
        val effectiveCounterpartAvatarUrl = incomingCounterpartAvatarUrl
            ?: currentCounterpartAvatarUrl.takeIf { sameCounterparty }
        val effectiveCounterpartGender = incomingCounterpartGender
            ?: currentCounterpartGender.takeIf { sameCounterparty }
        // PRESERVE keeps every stored counterpart field, REPLACE takes the incoming ones, CLEAR
        // empties them.
        val resolvedCounterpartAccountId = when (counterpartUpdateMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartAccountId
            CounterpartUpdateMode.REPLACE -> incomingCounterpartAccountId
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartDisplayName = when (counterpartUpdateMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartDisplayName
            CounterpartUpdateMode.REPLACE -> effectiveCounterpartDisplayName
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartRemark = when (counterpartUpdateMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartRemark
            // REPLACE keeps the remark only for the same counterparty: stored a1 with a remark
            // keeps it for incoming a1 and loses it for incoming a2.
            CounterpartUpdateMode.REPLACE -> currentCounterpartRemark.takeIf { sameCounterparty }
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartAvatarUrl = when (counterpartUpdateMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartAvatarUrl
            CounterpartUpdateMode.REPLACE -> effectiveCounterpartAvatarUrl
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartGender = when (counterpartUpdateMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartGender
            CounterpartUpdateMode.REPLACE -> effectiveCounterpartGender
            CounterpartUpdateMode.CLEAR -> null
        }
        // Bound-at is the explicit value, else the stored one only while bound; an unbound write
        // without one clears it.
        val boundAtProvided = boundAt?.trim()?.takeIf { value -> value.isNotEmpty() }
        val currentBoundAt = currentMirror.relationshipBoundAt?.trim()?.takeIf { isBound && it.isNotEmpty() }
        val effectiveBoundAt = boundAtProvided ?: currentBoundAt

        // Most relationship fields are written only when bound: the space type must also pass
        // isNativeRelationshipActiveSpaceType, and epoch, type and label drop otherwise. Mode
        // resolves as a provided "single", a provided "relationship" while bound, else a stored
        // "relationship" while bound to the same space; a stored "single" with no provided mode
        // becomes null. The relationship pet falls back to the stored one only for the same bound
        // space.
        mirrorSaver(
            currentMirror.copy(
                accountId = scopedAccountId(currentMirror),
                relationshipBound = isBound,
                activeSpaceId = requestedSpaceId,
                activeSpaceType = spaceType?.trim()?.takeIf { isBound && isNativeRelationshipActiveSpaceType(it) },
                relationshipBoundAt = effectiveBoundAt,
                counterpartAccountId = resolvedCounterpartAccountId,
                counterpartDisplayName = resolvedCounterpartDisplayName,
                counterpartRemark = resolvedCounterpartRemark,
                counterpartAvatarUrl = resolvedCounterpartAvatarUrl,
                counterpartGender = resolvedCounterpartGender,
                relationshipType = relationshipType
                    ?.trim()
                    ?.takeIf { isBound && it.isNotEmpty() },
                relationshipLabel = relationshipBindingDisplayLabel(
                    relationshipType,
                    relationshipLabel,
                )?.takeIf { isBound },
                relationshipMode = providedRelationshipMode
                    ?.takeIf { it == "single" || isBound }
                    ?: currentMirror.relationshipMode
                        ?.trim()
                        ?.lowercase()
                        ?.takeIf { it == "relationship" && isBound && requestedSpaceMatchesMirror },
                relationshipLifecycleEpoch = relationshipEpoch
                    ?.trim()
                    ?.takeIf { isBound && it.isNotEmpty() },
                relationshipCapabilitySnapshotId = relationshipCapabilitySnapshotId
                    ?.trim()
                    ?.takeIf { isSingleMode && it.isNotEmpty() },
                relationshipPetId = relationshipPetId
                    ?.trim()
                    ?.takeIf { isBound && it.isNotEmpty() }
                    ?: currentMirror.relationshipPetId
                        ?.trim()
                        ?.takeIf { isBound && requestedSpaceMatchesMirror },
                privatePetId = privatePetId
                    ?.trim()
                    ?.takeIf { isSingleMode && it.isNotEmpty() }
                    ?: currentMirror.privatePetId
                        ?.trim()
                        ?.takeIf { isSingleMode && requestedSpaceMatchesMirror },
                endedRelationshipSpaceId = effectiveEndedSpaceId,
                endedRelationshipEpoch = normalizedEndedEpoch,
                endedRelationshipAt = normalizedEndedAt,
            )
        )
    }

    // Turns the server's selection and capability snapshot into a mirror write and returns the new
    // state. A relationship space is adopted only from a fully valid capability snapshot and not
    // if it is the recorded ended space; a bound mirror losing its space is closed only when the
    // server returns a matching end boundary.
    private suspend fun updateMirrorFromSelection(
        session: NativeAuthSessionSnapshot,
        selection: NativeActiveSpaceSelection,
        capabilities: NativeRelationshipCapabilitySnapshot? = null,
    ): RelationshipBindingMirrorState {
        val normalizedMode = capabilities?.mode?.trim()?.lowercase(Locale.ROOT)
        val responseSpaceId = capabilities?.activeRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val responseCapabilitySnapshotId = capabilities?.capabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }
        val responseRelationshipLifecycleEpoch = normalizeRelationshipLifecycleEpoch(
            capabilities?.relationshipLifecycleEpoch
        )
        // All six conditions must hold; for example mode "relationship" with no lifecycle epoch
        // yields null and the response is treated as unbound.
        val validRelationshipResponseSpaceId = responseSpaceId.takeIf {
            capabilities != null &&
                capabilities.schemaVersion == "relationship-capabilities.v1" &&
                normalizedMode == "relationship" &&
                capabilities.relationshipMembership &&
                responseCapabilitySnapshotId != null &&
                responseRelationshipLifecycleEpoch != null
        }
        val validRelationshipLifecycleEpoch = responseRelationshipLifecycleEpoch.takeIf {
            validRelationshipResponseSpaceId != null
        }
        // "relationship" for a valid space, "single" when the server said so, otherwise null,
        // which lets updateMirror fall back to the stored mode.
        val nextMode = validRelationshipResponseSpaceId?.let { "relationship" } ?: normalizedMode?.takeIf { it == "single" }
        val currentMirror = mirrorReader()
        val endedRelationshipSpaceId = currentMirror.endedRelationshipSpaceId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // A relationship space that has already ended is never adopted again as the active one.
        val nextSpaceId = validRelationshipResponseSpaceId.takeUnless { it == endedRelationshipSpaceId }
        // The space to close is the active relationship space, or any active space id while the
        // mirror is flagged bound.
        val boundaryActiveRelationshipSpaceId = currentMirror.activeRelationshipSpaceIdOrNull()
            ?: currentMirror.activeSpaceId?.trim()?.takeIf {
                currentMirror.relationshipBound && it.isNotEmpty()
            }
        if (currentMirror.relationshipBound &&
            boundaryActiveRelationshipSpaceId != null &&
            nextSpaceId == null
        ) {
            // The mirror is still bound but the server no longer reports a relationship space:
            // ask whether the previous relationship has ended.
            val closureIdentity = try {
                endedRelationshipBoundaryResolver(session, boundaryActiveRelationshipSpaceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Without a matching closure the state is returned unchanged and the mirror stays
            // bound.
            if (closureIdentity == null ||
                closureIdentity.relationshipSpaceId.trim() != boundaryActiveRelationshipSpaceId
            ) {
                return mirrorState()
            }
            val currentLifecycleEpoch = normalizeRelationshipLifecycleEpoch(currentMirror.relationshipLifecycleEpoch)
            // A server epoch must normalize to a value; with none sent the mirror's epoch is used;
            // with neither, the personal-space branch below decides. A server epoch that
            // normalizes to null leaves the mirror as it is.
            val boundaryIdentity = when {
                closureIdentity.relationshipLifecycleEpoch != null ->
                    closureIdentity.takeIf { normalizeRelationshipLifecycleEpoch(it.relationshipLifecycleEpoch) != null }
                currentLifecycleEpoch != null ->
                    closureIdentity.copy(relationshipLifecycleEpoch = currentLifecycleEpoch)
                // Without any lifecycle epoch, only a switch into a personal space may close the relationship.
                normalizedMode == "single" &&
                    selection.activeSpaceId?.trim()?.isNotEmpty() == true &&
                    selection.activeSpaceType?.trim()?.equals("personal", ignoreCase = true) == true ->
                    closureIdentity
                else -> null
            } ?: return mirrorState()
            // allowMissingLifecycleEpoch is true only for the epoch-less personal-space branch;
            // any IllegalArgumentException leaves the mirror as it was.
            return try {
                recordEndedRelationshipBoundary(
                    boundaryIdentity,
                    boundaryIdentity.relationshipLifecycleEpoch == null,
                )
            } catch (e: IllegalArgumentException) {
                mirrorState()
            }
        }
        // Leaving a space for none or a different one clears that old space's world feed.
        if (boundaryActiveRelationshipSpaceId != null && boundaryActiveRelationshipSpaceId != nextSpaceId) {
            worldFeedMirrorClearer(boundaryActiveRelationshipSpaceId)
        }
        // Unbound writes clear the counterpart; when binding, the members of the new space decide
        // it.
        val counterpartUpdate = if (nextSpaceId == null) {
            CounterpartMirrorUpdate(CounterpartUpdateMode.CLEAR)
        } else {
            try {
                loadCounterpartMirrorUpdate(session, nextSpaceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed member lookup keeps the counterpart that is already mirrored.
                CounterpartMirrorUpdate(CounterpartUpdateMode.PRESERVE)
            }
        }
        // A non-null nextSpaceId implies mode "relationship", so an adopted space is typed
        // "relationship"; when unbound, the selection's type is passed but updateMirror discards
        // it.
        val nextActiveSpaceType =
            if (normalizedMode == "relationship" && nextSpaceId != null) "relationship" else selection.activeSpaceType
        // The selection's switch time becomes the bound-at time, only when a space is adopted.
        val nextSwitchedAt = selection.switchedAt?.trim()?.takeIf { nextSpaceId != null && it.isNotEmpty() }
        // Pet ids prefer the selection lifecycle and fall back to the capability snapshot field by
        // field.
        val nextPetIds = selection.relationshipLifecycle
        // Ended fields stay at their defaults: with no space adopted the stored ended boundary
        // carries over, and an adopted space always differs from the ended one, so the boundary is
        // dropped.
        updateMirror(
            nextSpaceId != null,
            nextSpaceId,
            nextActiveSpaceType,
            nextSwitchedAt,
            selection.relationshipType,
            selection.relationshipLabel,
            nextMode,
            validRelationshipLifecycleEpoch,
            responseCapabilitySnapshotId,
            nextPetIds?.relationPetId ?: capabilities?.relationshipPetId,
            nextPetIds?.privatePetId ?: capabilities?.privatePetId,
            counterpart = counterpartUpdate.counterpart,
            counterpartUpdateMode = counterpartUpdate.mode,
        )
        // An active relationship space settles the binding, so any stored pending invitation is discarded.
        if (nextSpaceId != null) {
            clearPendingInvitation()
        }
        // Unbound results also clear the chat, home and call mirrors.
        if (nextSpaceId == null) {
            clearBoundFeatureMirrors()
        }
        return mirrorState()
    }

    // Lists the members of the space; no usable counterpart means CLEAR. Exceptions propagate, and
    // updateMirrorFromSelection turns them into PRESERVE.
    private suspend fun loadCounterpartMirrorUpdate(
        session: NativeAuthSessionSnapshot,
        activeSpaceId: String,
    ): CounterpartMirrorUpdate {
        val members = listSpaceMembersCall(session, activeSpaceId)
        val counterpart = resolveCounterpartMirror(session, members)
        return if (counterpart == null) {
            CounterpartMirrorUpdate(CounterpartUpdateMode.CLEAR)
        } else {
            CounterpartMirrorUpdate(CounterpartUpdateMode.REPLACE, counterpart)
        }
    }

    private fun resolveCounterpartMirror(
        session: NativeAuthSessionSnapshot,
        members: List<NativeAuthSpaceMember>,
    ): RelationshipCounterpartMirror? {
        // Blank ids and the signed-in account are skipped; status compares case-insensitively, so
        // "ACTIVE" counts.
        val currentAccountId = session.accountId.trim()
        // Prefer an active member other than the signed-in account, then any other member.
        val counterpart = members.firstOrNull {
            it.accountId.trim().isNotEmpty() &&
                it.accountId.trim() != currentAccountId &&
                it.membershipStatus.equals("active", ignoreCase = true)
        } ?: members.firstOrNull {
            it.accountId.trim().isNotEmpty() && it.accountId.trim() != currentAccountId
        } ?: return null
        // Fields are copied untrimmed; updateMirror trims them when writing.
        return RelationshipCounterpartMirror(
            counterpart.accountId,
            counterpart.displayName,
            counterpart.avatarUrl,
            counterpart.gender,
        )
    }

    // Overwrites any stored invitation, so the mirror holds at most one pending invitation.
    private fun savePendingInvitation(invitation: RelationshipBindingPendingInvitation) {
        val currentMirror = mirrorReader()
        mirrorSaver(
            currentMirror.copy(
                accountId = scopedAccountId(currentMirror),
                relationshipPendingJson = PendingInvitationSerializer.toJson(invitation),
            ),
        )
    }

    // Skips the save when nothing is stored, so repeated calls cost only a read.
    private fun clearPendingInvitation() {
        val currentMirror = mirrorReader()
        if (currentMirror.relationshipPendingJson == null) {
            return
        }
        mirrorSaver(
            currentMirror.copy(
                accountId = scopedAccountId(currentMirror),
                relationshipPendingJson = null,
            ),
        )
    }

    // The world feed is not part of this; callers clear it per space.
    private fun clearBoundFeatureMirrors() {
        chatMirrorClearer()
        homeMirrorClearer()
        callStateClearer()
    }

    // Exact match on space and epoch, where a null epoch matches only a null one; a different
    // attempt stays stored.
    private fun clearUnpairAttemptIfMatching(
        accountId: String,
        relationshipSpaceId: String,
        relationshipLifecycleEpoch: String?,
    ) {
        val existing = unpairAttemptStore.read(accountId) ?: return
        if (
            existing.relationshipSpaceId == relationshipSpaceId &&
            existing.relationshipLifecycleEpoch == relationshipLifecycleEpoch
        ) {
            unpairAttemptStore.clear(accountId, existing.idempotencyKey)
        }
    }

    // Random per call, for example "relationship-claim-" followed by a UUID, so two calls get
    // different keys.
    private fun createIdempotencyKey(prefix: String): String = "$prefix-${UUID.randomUUID()}"

    // Deterministic: a name-based UUID of "account:operation:resource", so the same three inputs
    // yield the same key across calls and restarts.
    internal fun stableIdempotencyKey(
        accountId: String,
        operation: String,
        resource: String,
    ): String {
        val raw = "$accountId:$operation:$resource"
        return UUID.nameUUIDFromBytes(raw.toByteArray(StandardCharsets.UTF_8)).toString()
    }

    // Returns the stored mirror unless a signed-in account exists, the mirror has persisted state,
    // and it belongs to another account; then it saves and returns an empty snapshot for the
    // current account, so one account's relationship data does not surface for another.
    private fun readScopedMirror(): AppMirrorSnapshot {
        val current = mirrorReader()
        val accountId = currentAccountId() ?: return current
        if (!current.hasPersistedState) {
            return current
        }
        if (current.accountId.trim() == accountId) {
            return current
        }

        return AppMirrorSnapshot(accountId = accountId).also(mirrorSaver)
    }

    private fun currentAccountId(): String? {
        return currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Session account first, else the mirror's own id, so writes while signed out keep the
    // previous owner.
    private fun scopedAccountId(currentMirror: AppMirrorSnapshot): String {
        return currentAccountId() ?: currentMirror.accountId.trim()
    }

    // A bound mirror with a non-blank active space keeps all its relationship fields and only
    // loses the chat, home and call mirrors; anything else is overwritten below.
    private fun failClosedRelationshipAuthority() {
        val current = readScopedMirror()
        if (current.relationshipBound && !current.activeSpaceId?.trim().isNullOrEmpty()) {
            clearBoundFeatureMirrors()
            return
        }

        // Positional copy: keeps the account id, sets the second field to false and clears fields 3 to 17.
        mirrorSaver(
            current.copy(
                current.accountId,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
            ),
        )
        // Feature mirrors are cleared on both paths.
        clearBoundFeatureMirrors()
    }

    // Refreshes one invitation by id and fills in its setup; with nothing pending it falls back to
    // the open list.
    private suspend fun refreshPendingInvitationFromServer(
        session: NativeAuthSessionSnapshot,
        pending: RelationshipBindingPendingInvitation?,
    ): RelationshipBindingPendingInvitation? {
        if (pending == null) {
            return loadPendingInvitationFromList(session)
        }

        val detail = getInvitationDetailCall(session, pending.invitationId)
        // Counterparty fields missing in the detail fall back to the stored pending values, and
        // the code is taken from the stored invitation.
        val refreshed = detail.toPendingInvitation(
            pending.code,
            pending.counterpartyAccountId,
            pending.counterpartyDisplayName,
            pending.counterpartyAvatarUrl,
        )
        // A missing or blocked setup is tolerated; other API errors propagate.
        val setup = detail.setup ?: detail.invitation.setupId?.let { setupId ->
            try {
                loadBindingSetupCall(session, setupId)
            } catch (error: NativeAuthApiException) {
                if (error.statusCode != 404 &&
                    error.statusCode != 410 &&
                    error.code != RELATIONSHIP_BFF_CONTRACT_BLOCKED
                ) {
                    throw error
                }
                null
            } catch (error: UnsupportedOperationException) {
                // An UnsupportedOperationException from the setup loader is treated like a missing
                // setup.
                null
            }?.setup
        }

        // Setup id priority: loaded setup, then the detail mapping, then the invitation's setupId;
        // status comes from the loaded setup, else the detail mapping.
        return refreshed.copy(
            bindingSetupId = setup?.id
                ?: refreshed.bindingSetupId
                ?: detail.invitation.setupId,
            bindingSetupStatus = setup?.status ?: refreshed.bindingSetupStatus,
        )
    }

    // Fetches up to 20 open invitations in any role. Without a preferred id the first item is
    // used; with one, a miss falls back to the first item only when allowed. For example
    // preferring "i2" with allowAny false and no "i2" in the list gives null.
    private suspend fun loadPendingInvitationFromList(
        session: NativeAuthSessionSnapshot,
        preferredInvitationId: String? = null,
        allowAnyInvitationWhenPreferredMissing: Boolean = true,
    ): RelationshipBindingPendingInvitation? {
        val items = listInvitationsCall(session, "open", "all", 20)
        val selected = items.firstOrNull { it.invitation.id == preferredInvitationId }
            ?: (
                if (preferredInvitationId == null || allowAnyInvitationWhenPreferredMissing) {
                    items.firstOrNull()
                } else {
                    null
                }
                )
            ?: return null

        // The code is copied from the stored invitation only when its id matches; otherwise it is
        // empty.
        return selected.toPendingInvitation(pendingInvitation()?.takeIf { it.invitationId == selected.invitation.id }?.code.orEmpty())
    }

    // Looks in the mirror, then the caller's fallback, then the server list, each by exact id; no
    // other invitation is substituted.
    private suspend fun resolvePendingInvitationForAction(
        session: NativeAuthSessionSnapshot,
        invitationId: String?,
        fallbackPendingInvitation: RelationshipBindingPendingInvitation?,
    ): RelationshipBindingPendingInvitation? {
        val mirrorPending = pendingInvitation()?.takeIf { it.invitationId == invitationId }
        if (mirrorPending != null) {
            return mirrorPending
        }
        if (fallbackPendingInvitation != null && fallbackPendingInvitation.invitationId == invitationId) {
            return fallbackPendingInvitation
        }

        return loadPendingInvitationFromList(
            session = session,
            preferredInvitationId = invitationId,
            allowAnyInvitationWhenPreferredMissing = false,
        )
    }


    // A null or blank code throws IllegalStateException; the returned code is trimmed.
    private fun NativeRelationshipInvitationCreateResponse.toGeneratedCode(): RelationshipBindingGeneratedCode {
        val trimmedCode = code?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Code invitation response did not include a code.")
        return RelationshipBindingGeneratedCode(
            invitationId = invitation.id,
            code = trimmedCode,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            status = invitation.status,
        )
    }

    // No counterparty is known when a code is issued; the stored code is the untrimmed one, or
    // empty when missing.
    private fun NativeRelationshipInvitationCreateResponse.toPendingInvitation(): RelationshipBindingPendingInvitation {
        return RelationshipBindingPendingInvitation(
            invitationId = invitation.id,
            code = code.orEmpty(),
            actorRole = "inviter",
            invitationStatus = invitation.status,
            counterpartyAccountId = null,
            counterpartyDisplayName = null,
            counterpartyAvatarUrl = null,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
        )
    }

    // Phone invitations have no code; the claimed account id becomes the counterparty, under a
    // fixed display name.
    private fun NativeRelationshipInvitationClaimResponse.toPhonePendingInvitation(): RelationshipBindingPendingInvitation {
        return RelationshipBindingPendingInvitation(
            invitationId = invitation.id,
            code = "",
            actorRole = "inviter",
            invitationStatus = invitation.status,
            counterpartyAccountId = invitation.claimedByAccountId,
            counterpartyDisplayName = "手机号联系人",
            counterpartyAvatarUrl = null,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
            bindingSetupId = invitation.setupId,
        )
    }

    // The preview's candidate becomes the counterparty once stored; actorRole is only kept as a
    // hint.
    private fun NativeRelationshipInvitationPreviewResponse.toPreview(
        code: String,
        actorRole: String? = null,
    ): RelationshipBindingPreview {
        return RelationshipBindingPreview(
            code = code,
            invitationId = invitation.id,
            invitationStatus = invitation.status,
            inviterAccountId = invitation.inviterAccountId,
            candidateAccountId = candidate.accountId,
            candidateDisplayName = candidate.displayName,
            candidateAvatarUrl = candidate.avatarUrl,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            actorRoleHint = actorRole,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
        )
    }

    // Maps without a role hint, then applies the given role.
    private fun NativeRelationshipInvitationPreviewResponse.toPendingInvitation(
        code: String,
        actorRole: String,
    ): RelationshipBindingPendingInvitation {
        return toPreview(code = code).toPendingInvitation(actorRole = actorRole)
    }

    // No setup id or status is passed here, so a claimant's stored invitation carries no setup
    // data from this path.
    private fun RelationshipBindingPreview.toPendingInvitation(
        actorRole: String,
    ): RelationshipBindingPendingInvitation {
        return RelationshipBindingPendingInvitation(
            invitationId = invitationId,
            code = code,
            actorRole = actorRole,
            invitationStatus = invitationStatus,
            counterpartyAccountId = candidateAccountId,
            counterpartyDisplayName = candidateDisplayName,
            counterpartyAvatarUrl = candidateAvatarUrl,
            relationshipType = relationshipType,
            relationshipLabel = relationshipLabel,
            issuedAt = issuedAt,
            expiresAt = expiresAt,
            claimedAt = claimedAt,
            confirmedAt = confirmedAt,
            decision = decision,
            spaceId = spaceId,
        )
    }

    // Role and counterparty come from the server's participant entry.
    private fun NativeRelationshipInvitationParticipant.toPendingInvitation(
        code: String,
    ): RelationshipBindingPendingInvitation =
        RelationshipBindingPendingInvitation(
            invitationId = invitation.id,
            code = code,
            actorRole = actorRole,
            invitationStatus = invitation.status,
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
            bindingSetupId = invitation.setupId,
        )

    // Server counterparty fields win and stored ones fill gaps; the setup id prefers the embedded
    // setup.
    private fun NativeRelationshipInvitationDetail.toPendingInvitation(
        code: String,
        fallbackCounterpartyAccountId: String?,
        fallbackCounterpartyDisplayName: String?,
        fallbackCounterpartyAvatarUrl: String?,
    ): RelationshipBindingPendingInvitation =
        RelationshipBindingPendingInvitation(
            invitationId = invitation.id,
            code = code,
            actorRole = actorRole,
            invitationStatus = invitation.status,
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
            bindingSetupId = setup?.id ?: invitation.setupId,
            bindingSetupStatus = setup?.status,
        )

    companion object {
        // Error code that refreshPendingInvitationFromServer treats like 404 or 410 when loading a
        // setup.
        private const val RELATIONSHIP_BFF_CONTRACT_BLOCKED = "RELATIONSHIP_BFF_CONTRACT_BLOCKED"

        // This builds a fully wired repository backed by the on-device stores and a single shared
        // NativeAuthApiClient. All remote operations go through that same client instance.
        fun fromContext(
            context: Context,
            onSessionInvalidated: (String) -> Unit = {},
        ): RelationshipBindingRepository {
            val applicationContext = context.applicationContext
            val runtimeConfig = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpoints = EndpointIdStore.fromContext(applicationContext)
            val installations = InstallationIdStore.fromContext(applicationContext)
            // The code falls back to PlatformAppAttestationProvider.NONE when the security
            // provider fails to load or has no attestation provider.
            val attestationProvider = runCatching {
                PelvaniaCapabilitySecurityProvider.load()?.appAttestationProvider
            }.getOrNull() ?: PlatformAppAttestationProvider.NONE
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(applicationContext))
            val appMirror = AppMirrorStore.fromContext(applicationContext)
            val chatMirror = ChatMirrorStore.fromContext(applicationContext)
            val homeMirror = HomeMirrorStore.fromContext(applicationContext)
            val callStateStore = CallStateStore.fromContext(applicationContext)
            val worldFeedStore = WorldFeedStore.fromContext(applicationContext)
            // Base URL and authority host are lambdas over runtimeConfig rather than resolved
            // values.
            val client = NativeAuthApiClient(
                baseUrlProvider = { apiUrl(runtimeConfig) },
                authorityHostProvider = { apiAuthorityHost(runtimeConfig) },
                endpointIdProvider = RelationshipBindingRepositoryEndpointIdProvider(endpoints),
                debugCaPem = loadBundledDebugCaPem(applicationContext),
                platformProfileHeadersProvider = RelationshipBindingRepositoryHeadersProvider(runtimeConfig, installations),
                relationshipBffBaseUrlProvider = RelationshipBindingRepositoryBaseUrlProvider(runtimeConfig),
                relationshipBffAuthorityHostProvider = RelationshipBindingRepositoryAuthorityHostProvider(runtimeConfig),
                appAttestationProvider = attestationProvider,
            )
            // The lifecycle contract flag and ended-boundary resolver keep their defaults here,
            // false and a resolver returning null, so unpairRelationship refuses and
            // recoverPendingUnpairAttempt returns null for repositories built this way.
            return RelationshipBindingRepository(
                apiClient = client,
                sessionStore = sessionStore,
                appMirrorStore = appMirror,
                onSessionInvalidated = onSessionInvalidated,
                chatMirrorClearer = { clearChatMirror(chatMirror) },
                homeMirrorClearer = { clearHomeMirror(homeMirror) },
                callStateClearer = { clearCallState(callStateStore) },
                worldFeedMirrorClearer = WorldFeedClearer(worldFeedStore),
                unpairAttemptStore = SharedPreferencesRelationshipUnpairAttemptStore.fromContext(applicationContext),
            )
        }

        // Returns null when the root CA is not bundled with the app.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? = try {
            // Only a missing asset yields null; other I/O errors propagate.
            context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
        } catch (_: FileNotFoundException) {
            null
        }
    }
}

/**
 * Same text as the inline missing-session messages used above.
 */
private const val BINDING_SESSION_REQUIRED_MESSAGE = "登录后才能管理关系绑定。"

/**
 * Statuses that refreshMirrorFromServer treats as loss of relationship authority; others such as
 * 409 or 429 are rethrown.
 */
internal val RELATIONSHIP_AUTHORITY_FAILURE_STATUS_CODES = setOf(
    401, 403, 404, 410, 423, 500, 502, 503, 504,
)

// Keeps only digits; bare 11-digit numbers are treated as mainland China (+86) numbers.
fun normalizeRelationshipBindingPhoneNumber(value: String): String {
    // Digits are kept from the trimmed input, so spaces, dashes and brackets vanish.
    val trimmed = value.trim()
    val digits = trimmed.filter { it.isDigit() }
    return when {
        // A leading plus keeps every digit as given: "+1 (555) 010-0000" becomes "+15550100000".
        trimmed.startsWith("+") -> "+$digits"
        // Exactly 11 digits get +86: "13000000000" becomes "+8613000000000".
        digits.length == 11 -> "+86$digits"
        // Other lengths starting with 86 gain only the plus; anything else stays bare digits,
        // which then fails isValidRelationshipBindingPhoneNumber for lack of a plus.
        digits.startsWith("86") -> "+$digits"
        else -> digits
    }
}

/**
 * A plus, a nonzero first digit and 8 to 15 digits in total: "+8613000000000" has 13 and passes.
 */
fun isValidRelationshipBindingPhoneNumber(value: String): Boolean =
    Regex("""^\+[1-9]\d{7,14}$""").matches(value)

/**
 * Always throws UnsupportedOperationException naming the method; the Nothing return type lets it
 * stand in any expression.
 */
internal fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("RelationshipBindingRepository missing dependency for $methodName")
