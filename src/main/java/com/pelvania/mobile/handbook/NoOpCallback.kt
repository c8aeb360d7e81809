/*
 * Zero-argument callback that does nothing; a single shared instance serves every use.
 */
package com.pelvania.mobile.handbook

internal object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
