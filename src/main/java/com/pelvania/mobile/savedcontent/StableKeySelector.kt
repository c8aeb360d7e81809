package com.pelvania.mobile.savedcontent

/**
 * Selects each stream row's stableKey for the lazy list, which requires keys to be unique among
 * its items.
 */
internal object StableKeySelector : (PrivateSavedContentMessageStreamItem) -> Any {
    override fun invoke(row: PrivateSavedContentMessageStreamItem): Any = row.stableKey
}
