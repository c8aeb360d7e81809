/*
 * Feedback reasons; wireValue is the literal text sent as the request's reason.
 */
package com.pelvania.mobile.relationshipring

enum class RelationshipRingFeedbackReason(val wireValue: String) {
    VALUE_INCORRECT("数值不对"),
    RANGE_INCORRECT("时间范围不对"),
    DISPLAY_BROKEN("显示异常"),
    OTHER("其他"),
}
