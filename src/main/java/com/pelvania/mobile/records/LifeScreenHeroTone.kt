/*
 * Hero states, picked in buildLifeScreenHeroPresentation from status and upload counts.
 */
package com.pelvania.mobile.records

enum class LifeScreenHeroTone {
    READY_TO_START,
    WAITING_FOR_PARTNER,
    EXCHANGING,
    COMPLETE,
}
