/*
 * Accepts a String and discards it, returning Unit without side effects.
 */
package com.pelvania.mobile.handbook.journal

private object NoOpStringHandler : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
