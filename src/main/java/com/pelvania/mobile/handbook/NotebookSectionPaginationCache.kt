package com.pelvania.mobile.handbook

/**
 * 单 section 分页缓存：仅当 section 自身输入键变化时才重算该 section。
 *
 * 关键特性：entry 变化只影响所属 section，其他 section 复用缓存。
 */
internal class NotebookSectionPaginationCache {
    /**
     * 按 [section] + [key] 返回缓存的分页结果；若 [key] 变化则执行 [builder]
     * 重新计算该 section 的 NotebookRenderedPage 列表。
     */
    fun getOrBuild(
        section: RelationshipHandbookPageKey,
        key: NotebookSectionPaginationKey,
        builder: () -> List<NotebookRenderedPage>,
    ): List<NotebookRenderedPage> {
        val existing = sections[section]
        // Pages are reused only when every field of the key is equal; because sectionEntries is
        // typed Any, its own equals decides whether entry changes count.
        if (existing != null && existing.key == key) {
            return existing.pages
        }
        val pages = builder()
        // This overwrites the previous entry, so each section keeps only its latest key and pages.
        sections[section] = CachedSection(key = key, pages = pages)
        return pages
    }

    private val sections = mutableMapOf<RelationshipHandbookPageKey, CachedSection>()

    private data class CachedSection(
        val key: NotebookSectionPaginationKey,
        val pages: List<NotebookRenderedPage>,
    )
}
