/*
 * Sets the accessibility semantics for a record whose delete is in progress. The content
 * description embeds the record's title, and the state description is a fixed label.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

internal class CoReadingModernDeletingSemantics(
    private val title: String
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "正在处理《$title》的删除操作"
        semantics.stateDescription = "删除中"
    }
}
