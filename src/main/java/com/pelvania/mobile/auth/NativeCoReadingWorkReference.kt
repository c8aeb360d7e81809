package com.pelvania.mobile.auth

/** 阅读作品引用。 */
data class NativeCoReadingWorkReference(
    val workId: String,
    val mode: String,
    val contentVersionRef: NativeCoReadingContentVersionRef,
    val authorKind: String,
    val scope: String,
    val source: String
)
