/*
 * Holds the countdown screen's state: the event list, the active filter, a loading flag and an
 * optional error message.
 */
package com.pelvania.mobile.countdown

data class CountdownUiState(
    val events: List<CountdownEventPresentation> = emptyList(),
    val filter: CountdownFilter = CountdownFilter.ALL,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)
