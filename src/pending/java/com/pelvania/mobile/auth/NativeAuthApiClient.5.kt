package com.pelvania.mobile.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Relationship invitation, binding setup and pet proposal calls. Each runs on the IO
// dispatcher, sends its request to the relationship BFF and parses the response.
class NativeAuthApiClient(
    internal val parser: NativeAuthResponseParser,
    internal val relationshipBffAuthorityHostProvider: () -> String,
) {
    // The code is trimmed before it is sent.
    suspend fun claimRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        code: String,
        relationshipType: String,
        relationshipLabel: String,
        idempotencyKey: String?,
    ): NativeRelationshipInvitationClaimResponse = withContext(Dispatchers.IO) {
        // The authority host provider is called again on every request, so a changed host takes
        // effect on the next call without rebuilding the client.
        val path = relationshipBffPath("/relationships/invitations/claims")
        parser.parseRelationshipInvitationClaimResponse(
            request(
                path,
                "POST",
                jsonObject("code" to jsonString(code.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * This is a read, so it sends no body and no idempotency headers.
     */
    suspend fun getRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
    ): NativeRelationshipInvitationDetail = withContext(Dispatchers.IO) {
        // The id is trimmed before it is encoded, so " abc " becomes the segment "abc". Encoding
        // first would turn the spaces into escapes that trim cannot remove.
        parser.parseRelationshipInvitationDetail(
            request(
                relationshipBffPath("/relationships/invitations/" + encodePathSegment(invitationId.trim())),
                "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * This sends the same body shape as decideRelationshipInvitation but posts to the
     * confirmations path and uses a different response parser.
     */
    suspend fun confirmRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        decision: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationConfirmResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipInvitationConfirmResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/confirmations",
                ),
                "POST",
                jsonObject("decision" to jsonString(decision.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * This posts to the decisions path. The decision is trimmed but not otherwise checked here, so
     * the server decides which values it accepts.
     */
    suspend fun decideRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        decision: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationDecisionResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipInvitationDecisionResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/decisions",
                ),
                "POST",
                jsonObject("decision" to jsonString(decision.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * This posts with no body, as cancelRelationshipInvitation does, and both share the same
     * action response parser.
     */
    suspend fun revokeRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationActionResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipInvitationActionResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/revoke",
                ),
                "POST",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun cancelRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationActionResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipInvitationActionResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/cancel",
                ),
                "POST",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun unpairRelationship(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        idempotencyKey: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): NativeRelationshipUnpairResponse = withContext(Dispatchers.IO) {
        // Caller headers are added after the idempotency headers, and Kotlin's map plus lets the
        // right side win, so a caller entry with the same name replaces the idempotency header.
        parser.parseRelationshipUnpairResponse(
            request(
                relationshipBffPath("/relationships/spaces/" + encodePathSegment(spaceId.trim()) + "/unpair"),
                "POST",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey) + headers,
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * This reads the current setup without an id. The nullable return type is wider than what
     * getRelationshipBindingSetup declares for the same parser.
     */
    suspend fun getCurrentRelationshipBindingSetup(
        session: NativeAuthSessionSnapshot,
    ): NativeRelationshipBindingSetupResponse? = withContext(Dispatchers.IO) {
        parser.parseRelationshipBindingSetupResponse(
            request(
                relationshipBffPath("/relationships/binding-setups/current"),
                "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * The setup id is trimmed and encoded the same way as in the other binding-setup paths.
     */
    suspend fun getRelationshipBindingSetup(
        session: NativeAuthSessionSnapshot,
        setupId: String,
    ): NativeRelationshipBindingSetupResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipBindingSetupResponse(
            request(
                relationshipBffPath("/relationships/binding-setups/" + encodePathSegment(setupId.trim())),
                "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                authorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun createRelationshipPetProposalVersion(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        formationMode: String,
        coreIdentityDisplayName: String?,
        coreIdentitySpecies: String?,
        coreIdentityVisualPresetId: String?,
        recoveryManifestRevision: String? = null,
        recoveryChoice: String? = null,
        idempotencyKey: String?,
    ): NativeRelationshipPetProposalVersion = withContext(Dispatchers.IO) {
        // Optional fields are only sent when they are present.
        val entries = mutableListOf("mode" to jsonString(formationMode.trim()))
        // Only null skips a field. A blank value is still sent after trimming, so "  " goes out as
        // an empty string. The request sends mode first, then the recovery fields, then the core
        // identity fields.
        recoveryManifestRevision?.let { entries += "recoveryManifestRevision" to jsonString(it.trim()) }
        recoveryChoice?.let { entries += "recoveryChoice" to jsonString(it.trim()) }
        coreIdentityDisplayName?.let { entries += "coreIdentityDisplayName" to jsonString(it.trim()) }
        coreIdentitySpecies?.let { entries += "coreIdentitySpecies" to jsonString(it.trim()) }
        coreIdentityVisualPresetId?.let { entries += "coreIdentityVisualPresetId" to jsonString(it.trim()) }
        parser.parseRelationshipPetProposalVersion(
            request(
                relationshipBffPath(
                    "/relationships/binding-setups/" + encodePathSegment(setupId.trim()) + "/proposals",
                ),
                "POST",
                jsonObject(*entries.toTypedArray()),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun confirmRelationshipPetProposal(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        proposalVersion: Int,
        idempotencyKey: String?,
    ): NativeRelationshipPetProposalVersion = withContext(Dispatchers.IO) {
        // The version goes through toString rather than jsonString, unlike every other field in
        // this client, so 3 is handed to jsonObject as the plain text "3".
        parser.parseRelationshipPetProposalVersion(
            request(
                relationshipBffPath(
                    "/relationships/binding-setups/" + encodePathSegment(setupId.trim()) + "/confirmations",
                ),
                "POST",
                jsonObject("proposalVersion" to proposalVersion.toString()),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * This is the only PUT in the client, and it still carries idempotency headers.
     */
    suspend fun setRelationshipPetSourceDisposition(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        action: String,
        idempotencyKey: String?,
    ): NativeRelationshipPetSourceDisposition = withContext(Dispatchers.IO) {
        val path = relationshipBffPath(
            "/relationships/binding-setups/" + encodePathSegment(setupId.trim()) + "/source-disposition",
        )
        parser.parseRelationshipPetSourceDisposition(
            request(
                path,
                "PUT",
                jsonObject("action" to jsonString(action.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }
}
