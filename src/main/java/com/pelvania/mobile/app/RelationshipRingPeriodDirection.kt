/*
 * Direction for stepping to the neighbouring entry of an ordered period list.
 */
package com.pelvania.mobile.app

enum class RelationshipRingPeriodDirection {
    PREVIOUS,
    NEXT
}
