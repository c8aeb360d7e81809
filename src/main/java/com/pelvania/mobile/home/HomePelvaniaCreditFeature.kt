/*
 * Credit-gated features, each paired with its wire string.
 */
package com.pelvania.mobile.home

enum class HomePelvaniaCreditFeature(val wireValue: String) {
    SMART_PRIVATE_CHAT("smart_private_chat"),
    RELATIONSHIP_MEMORY("relationship_memory"),
}
