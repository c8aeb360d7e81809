/*
 * The two halves of the ring, whose dimension angles are 180 degrees apart.
 */
package com.pelvania.mobile.app

enum class RelationshipRingSide {
    SELF,
    PARTNER
}
