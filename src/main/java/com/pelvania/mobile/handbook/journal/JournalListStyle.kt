package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

/** 列表块的样式。 */
@Serializable
enum class JournalListStyle {
    /** 无列表符号。 */
    NONE,

    /** 项目符号列表。 */
    BULLET,

    /** 编号列表。 */
    NUMBERED,
}
