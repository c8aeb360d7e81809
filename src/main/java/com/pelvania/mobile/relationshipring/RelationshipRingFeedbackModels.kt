/*
 * The only dimensionKey values RelationshipRingFeedback accepts; any other non-null key fails its
 * init check.
 */
package com.pelvania.mobile.relationshipring

internal val RELATIONSHIP_RING_FEEDBACK_DIMENSION_KEYS: Set<String> = setOf(
    "setlog",
    "life_screen",
    "dual_chat_words",
    "pet_interaction",
    "hardware_partner_interaction",
    "private_pet_chat",
    "say_love",
    "say_goodnight",
)
