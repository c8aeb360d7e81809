/*
 * Handles filter selection: it forwards the chosen filter to viewModel.selectFilter only while the
 * surface is active, and otherwise drops the selection.
 */
package com.pelvania.mobile.countdown

internal class CountdownListScreenFilterAction(
    private val isActiveSurface: Boolean,
    private val viewModel: CountdownViewModel,
) : (CountdownFilter) -> Unit {
    override fun invoke(filter: CountdownFilter) {
        if (isActiveSurface) {
            viewModel.selectFilter(filter)
        }
    }
}
