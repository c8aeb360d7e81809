/*
 * Records a picked gender by storing its enum constant name as the profile gender key.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class ProfileGenderChangeHandler(
    private val profileGenderKey: MutableState<String>,
) : (NativeAuthProfileGender) -> Unit {
    override fun invoke(it: NativeAuthProfileGender) {
        profileGenderKey.value = it.name
    }
}
