package com.pelvania.mobile.handbook

/**
 * 一页稿纸的渲染结果。
 *
 * [stableKey] 默认为 section 名称加 ":empty"。
 */
internal data class NotebookRenderedPage(
    val section: RelationshipHandbookPageKey,
    val items: List<NotebookPageItem>,
    val stableKey: String = section.name + ":empty",
)
