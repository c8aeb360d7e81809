/*
 * Opens the system photo picker restricted to images through the given launcher. The chosen Uri,
 * or null when the user picks nothing, goes to the result callback the launcher was registered
 * with.
 */
package com.pelvania.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

private class PickAvatarImage(
    private val profileAvatarLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        profileAvatarLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
