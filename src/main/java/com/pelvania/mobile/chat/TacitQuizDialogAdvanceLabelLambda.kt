/*
 * Draws the label of the advance button from the shared dialog state: a small spinner while
 * advancing is set, and fixed text otherwise.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TacitQuizDialogAdvanceLabelLambda(
    private val state: TacitQuizDialogState
) {
    @Composable
    fun RowScope.Content() {
        if (state.advancing) {
            // The 18 dp size and 2 dp stroke keep the spinner small, and onPrimary is the colour
            // meant for content drawn on primary surfaces.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Text("再来一题")
        }
    }
}
