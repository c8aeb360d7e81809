/*
 * Pairs a shell and an expression ImageView; private, so visible only within this file.
 */
package com.pelvania.mobile.home

import android.widget.ImageView

private data class PelvaniaHeroNativeLayers(
    val shell: ImageView,
    val expression: ImageView,
)
