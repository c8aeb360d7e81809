/*
 * Shared ARGB colour constants, all fully opaque, converted from unsigned hex literals to Int.
 */
package com.pelvania.mobile.home.hero

internal object HeroFxColors {
    val gold = 0xFFFFD05C.toInt()
    val cream = 0xFFFFE8A8.toInt()
    val amber = 0xFFE8AF57.toInt()
    val rose = 0xFFE9A0AD.toInt()
    val peach = 0xFFF1BCA2.toInt()
    val sage = 0xFFB7D2C3.toInt()
    val mistBlue = 0xFFA9CBD8.toInt()
    val warmEdge = 0xFFA9753B.toInt()
}
