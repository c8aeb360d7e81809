/*
 * Three categories for grouping chat interactions: positive, negative and neutral.
 */
package com.pelvania.mobile.chat

enum class PairChatInteractionGroup {
    POSITIVE,
    NEGATIVE,
    NEUTRAL
}
