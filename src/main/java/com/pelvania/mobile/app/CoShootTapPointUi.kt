package com.pelvania.mobile.app

/** A tap on a co-shoot capture, as fractions (0..1) of the frame's width and height. */
data class CoShootTapPointUi(
    val x: Float,
    val y: Float,
)
