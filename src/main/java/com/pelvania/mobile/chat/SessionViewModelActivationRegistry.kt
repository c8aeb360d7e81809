/*
 * Gives each owner a key that stays the same while its session scope key is unchanged, and gives
 * it a new random activation suffix whenever that scope key changes.
 */
package com.pelvania.mobile.chat

import java.util.UUID

internal class SessionViewModelActivationRegistry {
    private val currentScopeByOwner = mutableMapOf<String, String>()
    private val activationByOwner = mutableMapOf<String, String>()

    fun keyFor(
        owner: String,
        sessionScopeKey: String,
    ): String {
        // For example, keyFor("a","s1") twice returns the same "s1:<uuid>". Then "s2" creates a
        // new uuid, and going back to "s1" creates yet another one.
        if (currentScopeByOwner[owner] != sessionScopeKey) {
            currentScopeByOwner[owner] = sessionScopeKey
            activationByOwner[owner] = UUID.randomUUID().toString()
        }
        return "$sessionScopeKey:${checkNotNull(activationByOwner[owner])}"
    }
}
