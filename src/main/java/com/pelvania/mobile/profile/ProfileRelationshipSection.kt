/*
 * Turns a RelationshipBindingUiState into the relationship section model: a summary, the notice
 * passed through unchanged, and one action. A bound state yields an UNPAIR action. Any other state
 * yields OPEN_BINDING_FLOW, worded according to whether a binding flow is already pending.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingUiState
import com.pelvania.mobile.binding.relationshipBindingDisplayLabel

fun profileRelationshipSectionModel(state: RelationshipBindingUiState): ProfileRelationshipSectionModel {
    if (state.relationshipBound) {
        // The summary includes the label only when relationshipBindingDisplayLabel returns
        // non-null. Otherwise the shorter fixed sentence is used.
        val relationshipLabel = relationshipBindingDisplayLabel(
            state.relationshipType,
            state.relationshipLabel,
        )
        // While busy is true, the unpair action is disabled and shows its in-progress label
        // instead.
        return ProfileRelationshipSectionModel(
            summary = relationshipLabel?.let { label ->
                "\u5f53\u524d\u8d26\u53f7\u5df2\u7ecf\u4e0e\u5bf9\u65b9\u5efa\u7acb\u5173\u7cfb\u8fde\u63a5\uff0c\u5173\u7cfb\u7c7b\u522b\uff1a$label\u3002"
            } ?: "\u5f53\u524d\u8d26\u53f7\u5df2\u7ecf\u4e0e\u5bf9\u65b9\u5efa\u7acb\u5173\u7cfb\u8fde\u63a5\u3002",
            noticeMessage = state.noticeMessage,
            action = ProfileRelationshipAction(
                kind = ProfileRelationshipActionKind.UNPAIR,
                label = if (state.busy) "\u89e3\u9664\u4e2d..." else "\u89e3\u9664\u5173\u7cfb",
                enabled = !state.busy,
            ),
        )
    }

    // The flow counts as pending if a preview or a generated code exists, or if the code input has
    // non-blank text. For example, input made only of spaces leaves it false.
    val hasPendingFlow = state.preview != null ||
        state.generatedCode != null ||
        state.previewCodeInput.isNotBlank()
    // A pending flow switches both the summary and the action label to the continue wording. Busy
    // disables the action in either case.
    return ProfileRelationshipSectionModel(
        summary = if (hasPendingFlow) {
            "\u8fd9\u53f0\u624b\u673a\u4e0a\u8fd8\u6709\u4e00\u6bb5\u5173\u7cfb\u7ed1\u5b9a\u6d41\u7a0b\u5f85\u7ee7\u7eed\u3002"
        } else {
            "\u901a\u8fc7\u539f\u751f\u7ed1\u5b9a\u6d41\u7a0b\uff0c\u628a\u8fd9\u4e2a\u8d26\u53f7\u548c\u5bf9\u65b9\u8fde\u63a5\u8d77\u6765\u3002"
        },
        noticeMessage = state.noticeMessage,
        action = ProfileRelationshipAction(
            kind = ProfileRelationshipActionKind.OPEN_BINDING_FLOW,
            label = if (hasPendingFlow) "\u7ee7\u7eed\u7ed1\u5b9a" else "\u53bb\u7ed1\u5b9a",
            enabled = !state.busy,
        ),
    )
}
