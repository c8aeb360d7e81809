package com.pelvania.mobile.handbook

/**
 * 影响单个 section 分页结果的输入键。
 *
 * 包含的字段：
 * - section 名称
 * - 该 section 的 entries
 * - prompt / 展开 / 编辑状态
 * - 布局参数（宽度/行距/字号等）
 */
internal data class NotebookSectionPaginationKey(
    val section: RelationshipHandbookPageKey,
    val sectionEntries: Any,
    val draftHasContent: Boolean,
    val textRevision: NotebookPaginationTextRevision,
    val layoutWidthPx: Int,
    val linePitchPx: Float,
    val availableLineSlots: Int,
    val fontScale: Float,
    val typographyRevision: Int,
    val promptSeed: Int,
    val expandedEntryId: String?,
    val editingEntryId: String?,
    val editingKind: String?,
    val editingCursorOffset: Int?,
    val currentAccountId: String,
)
