package com.pelvania.mobile.records

/**
 * uploaded and photoId read only the self slot, never partner.
 */
data class LifeScreenPromptUiState(
    val type: String,
    val shortLabel: String,
    val question: String,
    val self: LifeScreenPhotoSlotUiState,
    val partner: LifeScreenPhotoSlotUiState
) {
    /** 便利 accessor：取自 self 槽位的上传态 */
    val uploaded: Boolean get() = self.uploaded

    /** 便利 accessor：self 槽位的 photoId */
    val photoId: String? get() = self.photoId
}
