package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion
import com.pelvania.mobile.auth.NativeRelationshipPetSourceDisposition
import com.pelvania.mobile.auth.withSessionRefreshRetry

// Coordinates relationship binding setup calls with session refresh: loads the current
// binding setup and creates, confirms and updates proposals and source dispositions.
class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val sessionInvalidated: (String) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val loadCurrentBindingSetupCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipBindingSetupResponse?,
    private val createBindingProposalCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        RelationshipBindingSetupProposalInput,
        String,
    ) -> NativeRelationshipPetProposalVersion,
    private val confirmBindingProposalCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        Int,
        String,
    ) -> NativeRelationshipPetProposalVersion,
    private val setSourceDispositionCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> NativeRelationshipPetSourceDisposition,
) {

    suspend fun loadCurrentBindingSetup(): NativeRelationshipBindingSetupResponse? {
        // Fails before any network or refresh work when no session is stored at all.
        currentSessionReader()
            ?: error("登录后才能管理关系绑定。")
        // Passes null instead of sessionInvalidated, unlike the write calls below, so this read
        // path does not hand a failure to that callback.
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
                // A 404, a 410 or the RELATIONSHIP_BFF_CONTRACT_BLOCKED code means there is no
                // setup to show, so the caller gets null. Every other failure is rethrown.
                null
            } else {
                throw error
            }
        }
    }

    suspend fun createBindingProposal(
        setupId: String,
        input: RelationshipBindingSetupProposalInput,
    ): NativeRelationshipPetProposalVersion {
        val normalizedSetupId = setupId.trim()
        require(normalizedSetupId.isNotEmpty()) { "当前没有可设置的关系准备流程。" }
        // Trims before validating, so " cat " is checked and sent as "cat" instead of failing the
        // patterns.
        val normalizedInput = input.copy(
            coreIdentityDisplayName = input.coreIdentityDisplayName.trim(),
            coreIdentitySpecies = input.coreIdentitySpecies.trim(),
            coreIdentityVisualPresetId = input.coreIdentityVisualPresetId.trim(),
        )
        require(normalizedInput.coreIdentityDisplayName.isNotEmpty()) { "请填写关系宠物昵称。" }
        // Species must start with a lowercase letter, then use lowercase letters, digits or
        // underscores. For example, "house_cat2" passes and "Cat" fails.
        require(normalizedInput.coreIdentitySpecies.matches(Regex("^[a-z][a-z0-9_]*$"))) {
            "关系宠物物种标识格式无效。"
        }
        // The preset must start with a letter or digit and may then contain dots, underscores or
        // hyphens. For example, "v1.default-a" passes and ".hidden" fails.
        require(normalizedInput.coreIdentityVisualPresetId.matches(Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$"))) {
            "关系宠物视觉预设格式无效。"
        }
        // The idempotency key is created inside the block, so each run of the block sends its own
        // key.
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

    suspend fun confirmBindingProposal(
        setupId: String,
        proposalVersion: Int,
    ): NativeRelationshipPetProposalVersion {
        val normalizedSetupId = setupId.trim()
        require(normalizedSetupId.isNotEmpty()) { "当前没有可确认的关系准备流程。" }
        // Proposal versions start at 1. Zero or a negative value is rejected before any call.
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
        // Actions are matched case-insensitively, so " Retain_Private " becomes "retain_private".
        // Only the two values below are accepted.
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
}
