/*
 * Creates an observable holder for the selected member type name, starting at "STANDARD". Each
 * invoke returns a separate holder.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SelectedMemberTypeNameInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("STANDARD")
    }
}
