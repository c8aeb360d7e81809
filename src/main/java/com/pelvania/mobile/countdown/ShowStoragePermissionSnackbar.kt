/*
 * Suspends while a snackbar asks for storage permission to save to the gallery.
 */
package com.pelvania.mobile.countdown

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStoragePermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "需要存储权限才能保存到相册")
}
