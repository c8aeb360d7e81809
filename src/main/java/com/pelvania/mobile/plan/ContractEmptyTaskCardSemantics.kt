/*
 * Marks an empty task card for accessibility: screen readers announce a fixed description and
 * treat the card as a button.
 */
package com.pelvania.mobile.plan

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

internal object ContractEmptyTaskCardSemantics : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "领取第一个聆伴契约任务"
        semantics.role = Role.Button
    }
}
