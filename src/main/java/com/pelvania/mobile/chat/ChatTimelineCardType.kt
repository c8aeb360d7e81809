/*
 * Fixed set of seven chat timeline card kinds, including TACIT_QUIZ.
 */
package com.pelvania.mobile.chat

enum class ChatTimelineCardType {
    TODAY_TOPIC,
    CO_READING,
    CO_READING_RESULT,
    TACIT_QUIZ,
    DECISION_WHEEL,
    COMFORT_COUPON,
    PELVANIA_CONTRACT,
}
