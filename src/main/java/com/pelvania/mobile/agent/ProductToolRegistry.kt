/*
 * Holds a fixed, ordered list of product capability descriptors and looks them up by id. Lookups
 * trim the given id and then need an exact, case-sensitive match. require turns a miss into an
 * exception, and visibleEntries keeps only descriptors whose isUserVisible flag is set.
 */
package com.pelvania.mobile.agent

object ProductToolRegistry {
    val entries: List<ProductCapabilityDescriptor> = listOf(
        ProductCapabilityDescriptor("relationship_ring.get_summary", ProductCapabilityKind.READ_ONLY_TOOL, true, false),
        ProductCapabilityDescriptor("pet_diary.get", ProductCapabilityKind.READ_ONLY_TOOL, true, false),
        ProductCapabilityDescriptor("relationship_ring.open", ProductCapabilityKind.NAVIGATION_TOOL, true, false),
        ProductCapabilityDescriptor("pet_diary.open", ProductCapabilityKind.NAVIGATION_TOOL, true, false),
        ProductCapabilityDescriptor("today_topic", ProductCapabilityKind.PRODUCT_OWNED_CHAT_CARD, true, false),
        ProductCapabilityDescriptor("tacit_quiz", ProductCapabilityKind.PRODUCT_OWNED_CHAT_CARD, true, false),
        ProductCapabilityDescriptor("dual_decision_wheel", ProductCapabilityKind.PRODUCT_OWNED_CHAT_CARD, true, false),
        ProductCapabilityDescriptor("dual_mediation_session", ProductCapabilityKind.AGENT_SESSION, true, false)
    )

    fun find(id: String): ProductCapabilityDescriptor? {
        // Only surrounding whitespace is removed, so " pet_diary.get " matches but "Pet_Diary.get"
        // does not.
        val normalizedId = id.trim()
        return entries.firstOrNull { it.id == normalizedId }
    }

    /**
     * Throws IllegalArgumentException naming the trimmed id when find returns null, so callers for
     * whom an unknown id is normal should call find instead.
     */
    fun require(id: String): ProductCapabilityDescriptor =
        find(id) ?: throw IllegalArgumentException("Unknown product capability: ${id.trim()}")

    fun visibleEntries(): List<ProductCapabilityDescriptor> = entries.filter { it.isUserVisible }
}
