/*
 * Each saved-content state carries a wire string, a Chinese user label and two flags; only SAVED
 * and READY count as successful, and only the two failure states allow a retry.
 */
package com.pelvania.mobile.savedcontent

enum class PrivateSavedContentStatus(
    val wireValue: String,
    val userLabel: String,
    val isSuccessful: Boolean = false,
    val canRetry: Boolean = false,
) {
    COPYING("copying", "正在保存"),
    SAVED("saved", "已收藏", isSuccessful = true),
    COPY_FAILED("copy_failed", "保存失败", canRetry = true),
    GENERATING("generating", "正在整理"),
    READY("ready", "已整理", isSuccessful = true),
    GENERATION_FAILED("generation_failed", "整理失败", canRetry = true),
}
