/*
 * Holds one mutable on/off flag, false until a caller sets it.
 */
package com.pelvania.mobile.home

internal class HomeInteractionGate {
    var active: Boolean = false
}
