/*
 * Export canvas dimensions; omitted arguments default to 648 wide and 1152 high.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootExportCanvas(
    val width: Int = 648,
    val height: Int = 1152,
)
