/*
 * Defines three capsule kinds, each carrying a fixed display label.
 */
package com.pelvania.mobile.lifecapsule

enum class LifeCapsuleCapsuleType(val label: String) {
    WEEKLY("一周胶囊"),
    WEEKLY_DAY("每周一天"),
    STANDARD("普通胶囊")
}
