/*
 * No-argument callback that does nothing, for anywhere a () -> Unit handler is required.
 */
package com.pelvania.mobile.profile

private object EmptyProfileCallback : () -> Unit {
    override fun invoke() = Unit
}
