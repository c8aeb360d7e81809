/*
 * Renders the world feed header as a lazy-list item by passing session, UI state and view-model
 * callbacks to PairWorldHeader. The avatar and cover fields fall back to empty strings when null.
 * The cover-picking callback needs a picker launcher and shows an error when none exists. Picked
 * images reach the view model only while latestSurfaceActive still reads true when the result
 * arrives.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.media.MediaPickerLauncher

internal class WorldFeedHeaderItemContent(
  private val session: NativeAuthSessionSnapshot,
  private val state: WorldUiState,
  private val personalMode: Boolean,
  private val viewModel: WorldFeedViewModel,
  private val onBack: () -> Unit,
  private val mediaPickerLauncher: MediaPickerLauncher?,
  private val latestSurfaceActive: State<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(item: LazyItemScope) {
    // Arguments are positional, so their order must match PairWorldHeader's parameter list; a
    // missing display name becomes a fixed label.
    PairWorldHeader(
      session.displayName ?: "我",
      session.avatarUrl.orEmpty(),
      state.coverImageUrl.orEmpty(),
      state.coverImageLocalPath.orEmpty(),
      personalMode,
      viewModel.filtersExpanded,
      onBack,
      viewModel::openComposer,
      viewModel::toggleFiltersExpanded,
      {
        // Copying the property into a local lets the null check smart-cast it for the pickImage
        // call.
        val launcher = mediaPickerLauncher
        if (launcher == null) {
          viewModel.showError("当前设备暂时无法打开图片选择器。")
        } else {
          launcher.pickImage { result ->
            // Ignore picker results that arrive after the screen is no longer active.
            if (!latestSurfaceActive.value) {
              return@pickImage
            }
            // Success turns the payload into a local image and stores its path, MIME type and file
            // name as the cover; failure shows the error message, or a fixed text when the message
            // is null.
            result.fold(
              onSuccess = { payload ->
                val image = pickedLocalImageFromPayload(payload)
                viewModel.updateCoverImage(
                  image.localFilePath,
                  image.mimeType,
                  image.fileName,
                )
              },
              onFailure = { error ->
                viewModel.showError(error.message ?: "暂时无法读取这张封面。")
              },
            )
          }
        }
      },
    )
  }
}
