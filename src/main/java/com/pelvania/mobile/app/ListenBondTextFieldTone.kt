/*
 * Two text field styles; an exhaustive when over it must cover both.
 */
package com.pelvania.mobile.app

enum class ListenBondTextFieldTone {
    GLASS,
    AUTH
}
