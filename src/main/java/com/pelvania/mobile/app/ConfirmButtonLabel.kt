/*
 * Button label that shows a processing text while a submission is in flight, otherwise a confirm
 * text.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonLabel(state: RelationshipRetentionState) {
    Text(if (state.submissionInFlight) "处理中..." else "确认")
}
