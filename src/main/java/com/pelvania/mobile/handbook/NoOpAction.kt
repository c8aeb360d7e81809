/*
 * A shared callback that does nothing when invoked.
 */
package com.pelvania.mobile.handbook

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
