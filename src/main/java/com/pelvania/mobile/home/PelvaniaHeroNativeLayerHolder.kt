/*
 * Holds one FrameLayout host reference, which stays null until something assigns it.
 */
package com.pelvania.mobile.home

import android.widget.FrameLayout

internal class PelvaniaHeroNativeLayerHolder {
    var host: FrameLayout? = null
}
