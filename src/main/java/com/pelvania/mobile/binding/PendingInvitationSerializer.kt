/*
 * Converts a pending relationship invitation to and from a flat JSON object string using the
 * shared simple JSON helpers. toJson writes all seventeen properties as string values under fixed
 * keys, and fromJson reads them back by the same keys, so the two key lists must be kept in step
 * when a field is added or renamed. Six fields are read as required and eleven as optional. Any
 * failure while parsing or reading makes fromJson return null rather than throw.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal object PendingInvitationSerializer {
    /**
     * Each of the eleven optional properties goes through let, so a null property becomes a null
     * pair value instead of a JSON string.
     */
    fun toJson(value: RelationshipBindingPendingInvitation): String =
        simpleJsonObject(
            "invitationId" to simpleJsonString(value.invitationId),
            "code" to simpleJsonString(value.code),
            "actorRole" to simpleJsonString(value.actorRole),
            "invitationStatus" to simpleJsonString(value.invitationStatus),
            "counterpartyAccountId" to value.counterpartyAccountId?.let(::simpleJsonString),
            "counterpartyDisplayName" to value.counterpartyDisplayName?.let(::simpleJsonString),
            "counterpartyAvatarUrl" to value.counterpartyAvatarUrl?.let(::simpleJsonString),
            "relationshipType" to value.relationshipType?.let(::simpleJsonString),
            "relationshipLabel" to value.relationshipLabel?.let(::simpleJsonString),
            "issuedAt" to simpleJsonString(value.issuedAt),
            "expiresAt" to simpleJsonString(value.expiresAt),
            "claimedAt" to value.claimedAt?.let(::simpleJsonString),
            "confirmedAt" to value.confirmedAt?.let(::simpleJsonString),
            "decision" to value.decision?.let(::simpleJsonString),
            "spaceId" to value.spaceId?.let(::simpleJsonString),
            "bindingSetupId" to value.bindingSetupId?.let(::simpleJsonString),
            "bindingSetupStatus" to value.bindingSetupStatus?.let(::simpleJsonString)
        )

    /**
     * Code is the one field written unconditionally but read leniently: when it is absent, orEmpty
     * turns it into an empty string instead of failing the whole read.
     */
    fun fromJson(raw: String): RelationshipBindingPendingInvitation? =
        try {
            val json = SimpleJsonObject.parse(raw)
            RelationshipBindingPendingInvitation(
                invitationId = json.requiredString("invitationId"),
                code = json.string("code").orEmpty(),
                actorRole = json.requiredString("actorRole"),
                invitationStatus = json.requiredString("invitationStatus"),
                counterpartyAccountId = json.string("counterpartyAccountId"),
                counterpartyDisplayName = json.string("counterpartyDisplayName"),
                counterpartyAvatarUrl = json.string("counterpartyAvatarUrl"),
                relationshipType = json.string("relationshipType"),
                relationshipLabel = json.string("relationshipLabel"),
                issuedAt = json.requiredString("issuedAt"),
                expiresAt = json.requiredString("expiresAt"),
                claimedAt = json.string("claimedAt"),
                confirmedAt = json.string("confirmedAt"),
                decision = json.string("decision"),
                spaceId = json.string("spaceId"),
                bindingSetupId = json.string("bindingSetupId"),
                bindingSetupStatus = json.string("bindingSetupStatus")
            )
        } catch (_: Exception) {
            // Any Exception from parsing or from a field read is swallowed here, so callers get
            // only null and never the cause.
            null
        }
}
