/*
 * Hands the expected scope key and the start callback to the State's current permission handler.
 * This relay never calls start itself.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class RequestTogetherCoReadingPermissionRelay(
    private val onRequestTogetherCoReadingPermissionState: State<(String, () -> Unit) -> Unit>,
) : (String, () -> Unit) -> Unit {
    override fun invoke(
        expectedScopeKey: String,
        start: () -> Unit,
    ) {
        onRequestTogetherCoReadingPermissionState.value(expectedScopeKey, start)
    }
}
