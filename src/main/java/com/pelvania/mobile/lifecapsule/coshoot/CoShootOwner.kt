/*
 * Separates the current user's cells and clips from the partner's.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootOwner {
    SELF,
    PARTNER,
}
