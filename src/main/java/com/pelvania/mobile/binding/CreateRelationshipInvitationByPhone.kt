/*
 * Wraps NativeAuthApiClient as a suspend function of a session snapshot plus four strings,
 * forwarding them to the phone-based invitation call and returning its claim response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse

class ApiCreateRelationshipInvitationByPhone(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    String,
    String,
) -> NativeRelationshipInvitationClaimResponse {
    /**
     * The four strings are positional: space ID, country code, phone number, display name; the
     * types cannot catch a swapped pair.
     */
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        countryCode: String,
        phoneNumber: String,
        displayName: String
    ): NativeRelationshipInvitationClaimResponse {
        // Values pass through untrimmed and unchecked.
        return client.createRelationshipInvitationByPhone(
            snapshot,
            spaceId,
            countryCode,
            phoneNumber,
            displayName
        )
    }
}
