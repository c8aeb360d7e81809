/*
 * Adapts NativeAuthApiClient.updatePreferences into a suspend function taking a session snapshot,
 * two Booleans and an Int.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountPreferences
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class FromContextUpdatePreferences(
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, Boolean, Boolean, Int) -> NativeAccountPreferences {
    /**
     * Arguments go to updatePreferences by position in the same order, so the compiler would not
     * catch two swapped Booleans at a call site.
     */
    override suspend fun invoke(
        p1: NativeAuthSessionSnapshot,
        p2: Boolean,
        p3: Boolean,
        p4: Int,
    ): NativeAccountPreferences = apiClient.updatePreferences(
        p1,
        p2,
        p3,
        p4,
    )
}
