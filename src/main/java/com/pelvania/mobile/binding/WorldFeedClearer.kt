package com.pelvania.mobile.binding

import com.pelvania.mobile.records.WorldFeedStore

class WorldFeedClearer(
    private val worldFeedStore: WorldFeedStore
) : (String) -> Unit {
    override fun invoke(spaceId: String) {
        // Feed entries of a relationship space are stored under this scope key.
        worldFeedStore.clear("relationship-world:" + spaceId.trim())
    }
}
