/*
 * Holds one diary's feedback type, target module names, integer revision and updatedAt string.
 */
package com.pelvania.mobile.auth

data class NativePetDiaryFeedback(
    val diaryId: String,
    val feedbackType: String,
    val targetModules: List<String>,
    val revision: Int,
    val updatedAt: String,
)
