package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Every remote callback defaults to error(), so an operation that was never wired fails loudly
 * instead of quietly returning nothing. The lifecycle contract flag defaults to false, which turns
 * pending-unpair recovery into a no-op.
 */
class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionWriter: (NativeAuthSessionSnapshot) -> Unit = {},
    private val sessionInvalidator: (String) -> Unit = {},
    private val mirrorReader: () -> AppMirrorSnapshot = { AppMirrorSnapshot() },
    private val mirrorWriter: (AppMirrorSnapshot) -> Unit = {},
    private val nowProvider: () -> Instant = { Instant.now() },
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val callStateClearer: () -> Unit = {},
    private val diagnosticLogger: (String) -> Unit = {},
    private val relationshipStatusLoader: suspend (NativeAuthSessionSnapshot) -> Any? =
        { error("Relationship status is not connected yet") },
    private val partnerCodeLoader: suspend (NativeAuthSessionSnapshot) -> Any? =
        { error("Partner code is not connected yet") },
    private val partnerCodeRotator: suspend (NativeAuthSessionSnapshot) -> Any? =
        { error("Partner code rotation is not connected yet") },
    private val appMirrorLoader: suspend (NativeAuthSessionSnapshot) -> Any? =
        { error("Mirror refresh is not connected yet") },
    private val invitationCreator: suspend (NativeAuthSessionSnapshot) -> Any? =
        { error("Relationship invitation is not connected yet") },
    private val partnerLookup: (suspend (NativeAuthSessionSnapshot, String) -> Any?)? = null,
    private val partnerBinder: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> Any? =
        { _, _, _, _, _ -> error("Relationship binding is not connected yet") },
    private val invitationAcceptor: suspend (NativeAuthSessionSnapshot, String, String, String) -> Any? =
        { _, _, _, _ -> error("Relationship invitation acceptance is not connected yet") },
    private val invitationPreviewer: suspend (NativeAuthSessionSnapshot, String) -> Any? =
        { _, _ -> error("Relationship invitation preview is not connected yet") },
    private val invitationRevoker: suspend (NativeAuthSessionSnapshot, String) -> Any? =
        { _, _ -> error("Relationship invitation revocation is not connected yet") },
    private val relationshipStartDateUpdater: suspend (NativeAuthSessionSnapshot, String, String) -> Any? =
        { _, _, _ -> error("Relationship start date save is not connected yet") },
    private val anniversaryLoader: suspend (NativeAuthSessionSnapshot, String) -> Any? =
        { _, _ -> error("Anniversary lookup is not connected yet") },
    private val relationshipProfileLoader: suspend (NativeAuthSessionSnapshot, String) -> Any? =
        { _, _ -> error("Relationship profile is not connected yet") },
    private val relationshipStateLoader: suspend (NativeAuthSessionSnapshot) -> Any? =
        { error("Relationship state is not connected yet") },
    private val relationshipUnpairer: suspend (NativeAuthSessionSnapshot, String, String, String) -> Any? =
        { _, _, _, _ -> error("Relationship unpair is not connected yet") },
    private val unpairStatusLoader: suspend (NativeAuthSessionSnapshot, String, String, String) -> Any? =
        { _, _, _, _ -> error("Unpair status is not connected yet") },
    private val relationshipRestorer: suspend (NativeAuthSessionSnapshot, String, String, String) -> Any? =
        { _, _, _, _ -> error("Relationship restore is not connected yet") },
    private val pairingRequestResponder: suspend (NativeAuthSessionSnapshot, String, String) -> Any? =
        { _, _, _ -> error("Pairing request response is not connected yet") },
    private val pairingRequestCanceller: suspend (NativeAuthSessionSnapshot, String, String) -> Any? =
        { _, _, _ -> error("Pairing request cancellation is not connected yet") },
    private val relationshipNicknameUpdater: suspend (NativeAuthSessionSnapshot, String, String, String) -> Any? =
        { _, _, _, _ -> error("Relationship nickname save is not connected yet") },
    private val endedRelationshipAcknowledger: suspend (NativeAuthSessionSnapshot, String, String) -> Any? =
        { _, _, _ -> error("Ended relationship acknowledgement is not connected yet") },
    private val relationshipArchiveLoader: suspend (NativeAuthSessionSnapshot, String, String) -> Any? =
        { _, _, _ -> error("Relationship archive is not connected yet") },
    private val relationshipMirrorRefresher: suspend (NativeAuthSessionSnapshot, String, String) -> Any? =
        { _, _, _ -> error("Relationship mirror refresh is not connected yet") },
    // Without a dedicated implementation the extra argument is ignored.
    private val contextualMirrorRefresher: suspend (NativeAuthSessionSnapshot, String, String, String) -> Any? =
        { session, first, second, _ -> relationshipMirrorRefresher(session, first, second) },
    private val relationshipLifecycleContractAvailable: Boolean = false,
    private val endedRelationshipBoundaryResolver:
        suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity? = { _, _ -> null },
    internal val unpairAttemptStore: RelationshipUnpairAttemptStore = ProcessLocalRelationshipUnpairAttemptStore(),
) {
    // Wires each callback to the API client and stores. Session invalidation clears the stored
    // session before notifying onSessionInvalidated, so the listener never sees the old session.
    constructor(
        apiClient: NativeAuthApiClient,
        sessionStore: NativeAuthSessionStore,
        appMirrorStore: AppMirrorStore,
        onSessionInvalidated: (String) -> Unit = {},
        callStateClearer: () -> Unit = {},
        unpairAttemptStore: RelationshipUnpairAttemptStore = ProcessLocalRelationshipUnpairAttemptStore(),
        relationshipLifecycleContractAvailable: Boolean = false,
        endedRelationshipBoundaryResolver:
            suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity? = { session, relationshipSpaceId ->
                apiClient.fetchEndedRelationshipBoundary(
                    session,
                    relationshipSpaceId,
                    relationshipLifecycleContractAvailable,
                )
            },
    ) : this(
        currentSessionReader = sessionStore::read,
        sessionWriter = sessionStore::write,
        sessionInvalidator = { reason ->
            sessionStore.clear()
            onSessionInvalidated(reason)
        },
        mirrorReader = appMirrorStore::read,
        mirrorWriter = appMirrorStore::write,
        callStateClearer = callStateClearer,
        relationshipStatusLoader = apiClient::fetchRelationshipStatus,
        partnerCodeLoader = apiClient::fetchPartnerCode,
        partnerCodeRotator = apiClient::rotatePartnerCode,
        appMirrorLoader = apiClient::fetchAppMirror,
        invitationCreator = apiClient::createRelationshipInvitation,
        partnerLookup = { session, partnerCode -> apiClient.lookupRelationshipPartner(session, partnerCode) },
        partnerBinder = { session, partnerCode, relationshipStartDate, idempotencyKey, remoteRequestId ->
            apiClient.bindRelationshipPartner(session, partnerCode, relationshipStartDate, idempotencyKey, remoteRequestId)
        },
        invitationAcceptor = apiClient::acceptRelationshipInvitation,
        invitationPreviewer = apiClient::previewRelationshipInvitation,
        invitationRevoker = apiClient::revokeRelationshipInvitation,
        relationshipStartDateUpdater = { session, changedAt, relationshipStartDate ->
            apiClient.updateRelationshipStartDate(session, changedAt, relationshipStartDate)
        },
        anniversaryLoader = apiClient::fetchAnniversaries,
        relationshipProfileLoader = apiClient::fetchRelationshipProfile,
        relationshipStateLoader = apiClient::fetchRelationshipState,
        relationshipUnpairer = { session, relationshipSpaceId, relationshipLifecycleEpoch, idempotencyKey ->
            apiClient.unpairRelationship(session, relationshipSpaceId, relationshipLifecycleEpoch, idempotencyKey)
        },
        unpairStatusLoader = apiClient::fetchUnpairStatus,
        relationshipRestorer = { session, relationshipSpaceId, relationshipLifecycleEpoch, idempotencyKey ->
            apiClient.restoreRelationship(session, relationshipSpaceId, relationshipLifecycleEpoch, idempotencyKey)
        },
        pairingRequestResponder = apiClient::respondToPairingRequest,
        pairingRequestCanceller = apiClient::cancelPairingRequest,
        relationshipNicknameUpdater = { session, relationshipSpaceId, nickname, idempotencyKey ->
            apiClient.updateRelationshipNickname(session, relationshipSpaceId, nickname, idempotencyKey)
        },
        endedRelationshipAcknowledger = { session, relationshipSpaceId, relationshipLifecycleEpoch ->
            apiClient.acknowledgeEndedRelationship(session, relationshipSpaceId, relationshipLifecycleEpoch)
        },
        relationshipArchiveLoader = { session, relationshipSpaceId, relationshipLifecycleEpoch ->
            apiClient.fetchRelationshipArchive(session, relationshipSpaceId, relationshipLifecycleEpoch)
        },
        relationshipMirrorRefresher = { session, relationshipSpaceId, relationshipLifecycleEpoch ->
            apiClient.refreshRelationshipMirror(session, relationshipSpaceId, relationshipLifecycleEpoch, appMirrorStore)
        },
        contextualMirrorRefresher = { session, relationshipSpaceId, relationshipLifecycleEpoch, remoteRequestId ->
            apiClient.refreshRelationshipMirror(session, relationshipSpaceId, relationshipLifecycleEpoch, remoteRequestId)
        },
        relationshipLifecycleContractAvailable = relationshipLifecycleContractAvailable,
        endedRelationshipBoundaryResolver = endedRelationshipBoundaryResolver,
        unpairAttemptStore = unpairAttemptStore,
    )

    fun currentSession(): NativeAuthSessionSnapshot? = currentSessionReader()

    /**
     * Completes an unpair attempt that was left pending for the signed-in account. The attempt is
     * dropped when the mirror moved to another relationship or epoch, and recorded as ended when
     * the backend confirms a matching closure.
     */
    suspend fun recoverPendingUnpairAttempt(): RelationshipBindingMirrorState? {
        // Without the lifecycle contract there is no boundary to confirm against. Any stored
        // attempt is left in place untouched.
        if (!relationshipLifecycleContractAvailable) {
            return null
        }
        val session = currentSessionReader() ?: return null
        // A blank account id cannot key the attempt store, so recovery stops here.
        val accountId = session.accountId.trim().takeIf { it.isNotEmpty() } ?: return null
        val attempt = unpairAttemptStore.read(accountId) ?: return null
        val mirror = readScopedMirror()
        // While the mirror still shows an active relationship, the attempt is only kept if it
        // targets that same space and epoch.
        val activeSpaceId = mirror.activeRelationshipSpaceIdOrNull()
        if (activeSpaceId != null) {
            val activeEpoch = normalizeRelationshipLifecycleEpoch(mirror.relationshipLifecycleEpoch)
            // The mirror has moved to another space or a newer epoch, so the attempt is stale. It
            // is cleared by its idempotency key, and nothing else is recorded.
            if (activeSpaceId != attempt.relationshipSpaceId || activeEpoch != attempt.relationshipLifecycleEpoch) {
                unpairAttemptStore.clear(accountId, attempt.idempotencyKey)
                return null
            }
        } else if (
            mirror.endedRelationshipSpaceId?.trim() == attempt.relationshipSpaceId &&
            normalizeRelationshipLifecycleEpoch(mirror.endedRelationshipEpoch) == attempt.relationshipLifecycleEpoch
        ) {
            // The mirror already holds this exact closure, so the attempt is cleared without a
            // backend call and the current state is returned.
            unpairAttemptStore.clear(accountId, attempt.idempotencyKey)
            return mirrorState()
        }
        // Reached when the mirror still matches the attempt's relationship, or when it has no
        // active relationship and no matching ended one. The backend boundary decides in both
        // cases.
        val identity = try {
            endedRelationshipBoundaryResolver(session, attempt.relationshipSpaceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        } ?: return null
        // A closure for a different space cannot settle this attempt, so the attempt stays
        // pending. The stored space id is compared as-is against the trimmed one.
        if (identity.relationshipSpaceId.trim() != attempt.relationshipSpaceId) {
            return null
        }
        // An endedAt that fails ISO-8601 parsing cannot be ordered against the bind time, so
        // nothing is recorded.
        val endedAt = runCatching { Instant.parse(identity.endedAt.trim()) }.getOrNull() ?: return null
        // A missing or unparseable bind time skips the ordering check rather than rejecting the
        // boundary.
        val boundAt = attempt.relationshipBoundAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // A closure dated before this pairing began belongs to an earlier pairing of the same
        // space.
        if (boundAt != null && endedAt.isBefore(boundAt)) {
            return null
        }
        val closedEpoch = normalizeRelationshipLifecycleEpoch(identity.relationshipLifecycleEpoch)
        // A boundary without an epoch is accepted. One that carries an epoch must match the
        // attempt's epoch after normalization.
        if (identity.relationshipLifecycleEpoch != null && closedEpoch != attempt.relationshipLifecycleEpoch) {
            return null
        }
        return try {
            // The attempt's epoch is copied in, so the recorded boundary carries an epoch even
            // when the backend omitted it. An IllegalArgumentException from recording yields null
            // instead of propagating.
            recordEndedRelationshipBoundary(
                identity.copy(relationshipLifecycleEpoch = attempt.relationshipLifecycleEpoch),
            )
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
