/*
 * Renders the single-line title input as a list item. It is bound to the shared title state, which
 * the save action later trims and checks for emptiness.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.listenBondTextFieldColors

internal class TitleFieldContent(
    private val latestSurfaceActive: State<Boolean>,
    private val title: MutableState<String>,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        OutlinedTextField(
            value = title.value,
            onValueChange = {
                if (latestSurfaceActive.value) {
                    // Typing is ignored while the surface is inactive. Otherwise the text is
                    // stored untrimmed, and trimming happens only at save time.
                    title.value = it
                    // Any shown error is cleared on each accepted edit, so the empty-title message
                    // goes away as soon as the user types again.
                    errorMessage.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("标题") },
            placeholder = { Text("请输入标题") },
            singleLine = true,
            colors = listenBondTextFieldColors(),
        )
    }
}
