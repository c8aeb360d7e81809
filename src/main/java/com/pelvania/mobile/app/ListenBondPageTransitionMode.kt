/*
 * Lists five page transition modes, and their declaration order fixes each ordinal.
 */
package com.pelvania.mobile.app

enum class ListenBondPageTransitionMode {
    FORWARD,
    BACKWARD,
    LATERAL_FORWARD,
    LATERAL_BACKWARD,
    STATIC,
}
