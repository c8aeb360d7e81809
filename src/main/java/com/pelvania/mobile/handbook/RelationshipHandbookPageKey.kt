/*
 * Handbook pages, each with a display label and a tab-visibility flag.
 */
package com.pelvania.mobile.handbook

enum class RelationshipHandbookPageKey(val label: String, val showTab: Boolean) {
    MANUAL("关系说明书", true),
    PREFERENCES("偏好", true),
    WISHES("共同愿望", true),
    /**
     * This is the only page without a tab.
     */
    COMPLETED_WISHES("已完成愿望", false),
    CUSTOM("手记", true),
}
