/*
 * State consumer that accepts a home UI state and discards it.
 */
package com.pelvania.mobile.home

internal data object HomeScreenStateSink : (HomeUiState) -> Unit {
    override fun invoke(it: HomeUiState) = Unit
}
