/*
 * Holds one color as integer red, green and blue channels, with no range check.
 */
package com.pelvania.mobile.home.hero

data class HeroRigColor(val red: Int, val green: Int, val blue: Int)
