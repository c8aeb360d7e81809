/*
 * Lists the four distinct targets a home tap can resolve to.
 */
package com.pelvania.mobile.home

enum class HomeTapTarget {
    MEMORY_ALBUM,
    LIFE_CAPSULE,
    LIFE_SCREEN,
    PELVANIA_CONTRACT,
}
