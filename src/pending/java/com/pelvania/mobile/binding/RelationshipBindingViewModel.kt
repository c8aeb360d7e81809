package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException

private const val RELATIONSHIP_BINDING_PENDING_RECOVERED_NOTICE =
    "你还有未完成的绑定请求，已为你恢复到当前请求。"
const val RELATIONSHIP_BINDING_REJECTED_BY_COUNTERPART_NOTICE =
    "对方拒绝了你的绑定申请，请重新输入绑定码后再发起。"

internal fun relationshipBindingPreviewUnavailableMessage(preview: RelationshipBindingPreview): String {
    return when (preview.invitationStatus) {
        "accepted" -> "这个绑定码已经完成绑定。"
        "expired" -> "这个绑定码已经过期，请让对方重新生成。"
        "revoked" -> "这个绑定码已被撤销，请让对方重新生成。"
        "rejected" -> "这个绑定请求已经被拒绝。"
        "claimed" -> "这个绑定码已经在等待对方确认。"
        else -> "当前无法发起这次绑定，请检查绑定码状态。"
    }
}

fun releaseRelationshipBindingFailureMessage(error: Exception): String {
    return when (error) {
        is NativeAuthSessionExpiredException -> error.noticeMessage
        is NativeAuthApiException -> releaseRelationshipBindingApiFailureMessage(error)
        else -> error.message?.trim()?.takeIf { it.containsHanText() } ?: "当前无法更新关系状态，请稍后再试。"
    }
}

private fun releaseRelationshipBindingApiFailureMessage(error: NativeAuthApiException): String {
    // Order matters. A recognised code or message wins over status handling, and 401 is checked
    // before the server text, so an expiring login never shows the raw message.
    releaseMappedRelationshipBindingApiFailureMessage(error)?.let { return it }
    if (error.statusCode == 401) {
        return "登录状态正在恢复，请稍后再试。"
    }
    return error.message?.trim()
        ?.takeIf { it.containsHanText() }
        ?: when {
            // 500 and above is tested first. 429 must come before the 400..499 range, or it would
            // get the generic bad-code text.
            error.statusCode >= 500 -> "关系服务暂时不可用，请稍后再试。"
            error.statusCode == 429 -> "尝试过于频繁，请稍后再试。"
            error.statusCode in 400..499 -> "当前无法处理这次关系绑定，请检查绑定码后重试。"
            else -> "当前无法更新关系状态，请稍后再试。"
        }
}

private fun releaseMappedRelationshipBindingApiFailureMessage(error: NativeAuthApiException): String? {
    // A null code or message becomes empty, which matches no case and yields null.
    val normalizedCode = error.code?.trim().orEmpty()
    val normalizedMessage = error.message?.trim().orEmpty()
    return when {
        // Only these two cases also match the English message, ignoring case.
        normalizedCode == "relationship_invitation_expired" ||
            normalizedMessage.equals("relationship invitation has expired", ignoreCase = true) ->
            "这个绑定码已经过期，请让对方重新生成。"
        normalizedCode == "relationship_invitation_not_found" ||
            normalizedMessage.equals("relationship invitation not found", ignoreCase = true) ->
            "这个绑定码不存在，请检查后重试。"
        normalizedCode == "relationship_invitation_self_claim_not_allowed" ->
            "不能输入自己的绑定码。"
        normalizedCode == "relationship_invitation_claim_rate_limited" ||
            normalizedCode == "relationship_invitation_attempts_exhausted" ->
            "尝试过于频繁，请稍后再试。"
        normalizedCode == "relationship_invitation_already_open" ->
            "你还有未完成的绑定请求，请先处理当前请求。"
        normalizedCode == "relationship_invitation_claim_locked" ->
            "这个绑定请求已经在等待对方确认。"
        normalizedCode == "relationship_type_required" ->
            "请选择绑定关系类型。"
        normalizedCode == "relationship_already_active" ->
            "你或对方已经绑定了其他关系，请先解除现有关系。"
        normalizedCode == "relationship_invitation_terminal" ->
            "这个绑定码已经失效，请让对方重新生成。"
        else -> null
    }
}

// True when the text contains a character from the CJK Unified Ideographs block.
private fun String.containsHanText(): Boolean {
    return any { character -> character.code in 0x4E00..0x9FFF }
}

internal fun shouldSuppressRelationshipBindingResumeFailure(
    error: Exception,
    trackedActorRole: String?
): Boolean {
    // This returns true only when no actor role is tracked and the server failed with 500 or
    // above. 4xx and non-API errors still surface.
    return trackedActorRole == null &&
        error is NativeAuthApiException &&
        error.statusCode >= 500
}

fun shouldAutoRefreshRelationshipBinding(state: RelationshipBindingUiState): Boolean {
    return state.relationshipBound ||
        state.bindingSetupStatus == "awaiting_inviter_confirmation" ||
        state.bindingSetupStatus == "final_setup" ||
        state.generatedCode != null ||
        state.generatedPreview?.invitationStatus == "pending" ||
        state.generatedPreview?.invitationStatus == "claimed" ||
        state.preview?.invitationStatus == "claimed"
}
