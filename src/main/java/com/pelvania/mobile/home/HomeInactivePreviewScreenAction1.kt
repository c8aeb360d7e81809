/*
 * Preview callback that does nothing and returns Unit when invoked.
 */
package com.pelvania.mobile.home

internal data object HomeInactivePreviewScreenAction1 : () -> Unit {
    override fun invoke() = Unit
}
