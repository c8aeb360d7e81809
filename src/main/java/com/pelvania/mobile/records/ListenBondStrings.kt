package com.pelvania.mobile.records

/** The words of the life screen's photo sheet. */
internal object ListenBondStrings {
    const val close = "关闭"
    const val deleteImage = "删除图片"
    const val uploadImage = "上传图片"
    const val takePhoto = "拍照"
}
