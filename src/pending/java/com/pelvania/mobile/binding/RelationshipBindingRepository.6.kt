package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingActivationResponse
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationCreateResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationPreviewResponse
import com.pelvania.mobile.auth.withSessionRefreshRetry

/**
 * Every operation runs through withSessionRefreshRetry with the same session callbacks. Network
 * calls are injected as functions, and creating an invitation has an optional idempotent variant.
 */
class RelationshipBindingRepository private constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val sessionInvalidated: (String) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot?,
    private val activateBindingCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipBindingActivationResponse,
    private val cancelBindingSetupCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipBindingSetupResponse,
    private val createInvitationCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipInvitationCreateResponse,
    private val createInvitationWithIdempotencyCall: (suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationCreateResponse?)? = null,
    private val createPhoneInvitationCall: suspend (NativeAuthSessionSnapshot, String, String, String, String) -> NativeRelationshipInvitationClaimResponse,
    private val previewInvitationCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationPreviewResponse,
    ) {

    suspend fun activateBindingSetup(setupId: String): NativeRelationshipBindingActivationResponse {
        // Input is trimmed and checked before any session read or network call, so a blank id
        // fails fast with IllegalArgumentException.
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
            // The activation response is returned only after the mirror refresh finishes inside
            // the same block.
            refreshMirrorFromServer()
            response
        }
    }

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

    suspend fun createInvitation(): RelationshipBindingGeneratedCode {
        // Unlike the other operations, this one passes no sessionInvalidated callback.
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
            // The pending invitation is saved from the same response before the generated code is
            // returned.
            response.toGeneratedCode().also {
                savePendingInvitation(response.toPendingInvitation())
            }
        }
    }

    suspend fun createInvitationByPhone(
        phoneNumber: String,
        relationshipType: String,
    ): RelationshipBindingPendingInvitation {
        // The phone is normalized first, so validation and the request both use the same
        // normalized value.
        val normalizedPhone = normalizeRelationshipBindingPhoneNumber(phoneNumber)
        require(isValidRelationshipBindingPhoneNumber(normalizedPhone)) { "请输入有效的手机号。" }
        // An unknown type fails with IllegalArgumentException, the same as the require checks. The
        // request sends both its wire value and its display label.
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
            // The saved pending invitation is the value returned to the caller.
            response.toPhonePendingInvitation().also { pendingInvitation ->
                savePendingInvitation(pendingInvitation)
            }
        }
    }

    /**
     * The idempotency keys above are created inside each retry block, so every run of a block gets
     * a fresh key.
     */
    suspend fun previewInvitation(code: String): RelationshipBindingPreview {
        val normalizedCode = code.trim()
        // The trimmed code is checked here, then sent to the server and passed to the preview with
        // the "claimant" role.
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

}
