/*
 * Categories of product capability, from tools to chat cards, sessions and skills.
 */
package com.pelvania.mobile.agent

enum class ProductCapabilityKind {
    READ_ONLY_TOOL,
    NAVIGATION_TOOL,
    MANUAL_CONFIRM_TOOL,
    PRODUCT_OWNED_CHAT_CARD,
    AGENT_SESSION,
    INVISIBLE_SKILL,
}
