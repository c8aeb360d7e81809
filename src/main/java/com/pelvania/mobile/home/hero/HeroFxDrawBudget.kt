/*
 * Draw command allowances per reset for standard and low quality.
 */
package com.pelvania.mobile.home.hero

internal object HeroFxDrawBudget {
    const val StandardCommands = 160
    const val LowCommands = 48
}
