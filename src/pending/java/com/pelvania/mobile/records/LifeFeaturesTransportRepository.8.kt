package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject

class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val deleteLifeScreenPhotoCall: suspend (NativeAuthSessionSnapshot, String) -> String,
    private val canonicalDeleteItemCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String)?,
) {

    suspend fun deleteLifeScreenPhoto(
        photoId: String,
        expectedScope: LifeCapsuleRequestScope
    ): LifeScreenItemDeletionReceipt =
        withLifeSessionRefreshRetry(
            expectedScope,
            currentSessionReader,
            sessionSaver,
            refreshSessionCall,
            "Sign in before updating 瞬间.",
        ) { session ->
            requireLifeCapsuleRequestScope(session, expectedScope)
            // Prefer the canonical item deletion endpoint when it is configured.
            canonicalDeleteItemCall?.let { deleteItem ->
                val canonicalItemId = requireCanonicalIdentifier(photoId, "Canonical 瞬间 itemId")
                val stableRequestId = boundedCanonicalIdentifier("delete", canonicalItemId)
                val rawReceipt = deleteItem(session, canonicalItemId, stableRequestId)
                // Returning from the retry block here means the legacy photo endpoint is never
                // called when the canonical item call is configured.
                return@withLifeSessionRefreshRetry parseCanonicalLifeScreenItemDeletionReceipt(
                    response = SimpleJsonObject.parse(rawReceipt),
                    requestedItemId = canonicalItemId,
                ).also { requireLifeCapsuleRequestScope(session, expectedScope) }
            }
            // This path sends the trimmed photoId without the canonical identifier validation.
            val rawPhoto = deleteLifeScreenPhotoCall(session, photoId.trim())
            val photo = parseLifeScreenPhoto(SimpleJsonObject.parse(rawPhoto))
            // Either a case-insensitive "deleted" status or any deletedAt value counts as
            // confirmation.
            if (!photo.status.equals("deleted", ignoreCase = true) && photo.deletedAt == null) {
                error("Life Screen photo deletion was not confirmed.")
            }
            // The scope is checked against the photo's spaceId as well as the session, before and
            // after the call.
            requireLifeScreenResponseScope(photo.spaceId, expectedScope)
            LifeScreenItemDeletionReceipt(photo.id, true).also {
                requireLifeCapsuleRequestScope(session, expectedScope)
            }
        }

    private fun parseCanonicalLifeScreenItemDeletionReceipt(
        response: SimpleJsonObject,
        requestedItemId: String,
    ): LifeScreenItemDeletionReceipt {
        val responseItemId = requireCanonicalIdentifier(
            response.requiredStringValue("itemId"),
            "Canonical 瞬间删除回执 itemId",
        )
        // The receipt must echo the exact itemId that was requested, after both are validated.
        check(responseItemId == requestedItemId) { "Canonical 瞬间删除回执与请求 itemId 不一致。" }
        // A missing "deleted" field defaults to false, so the deletion counts as unconfirmed and
        // fails.
        check(response.boolean("deleted", false)) { "Canonical 瞬间照片删除未确认。" }
        return LifeScreenItemDeletionReceipt(responseItemId, true)
    }
}
