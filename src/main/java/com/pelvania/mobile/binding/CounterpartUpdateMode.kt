/*
 * Lists the three counterpart update modes: preserve, replace and clear.
 */
package com.pelvania.mobile.binding

internal enum class CounterpartUpdateMode {
    PRESERVE,
    REPLACE,
    CLEAR
}
