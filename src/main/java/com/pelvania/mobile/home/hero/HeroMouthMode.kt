/*
 * Two mouth shapes, the normal mouth and a small O.
 */
package com.pelvania.mobile.home.hero

enum class HeroMouthMode {
    Normal,
    SmallO
}
