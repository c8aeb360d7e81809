/*
 * Function object that forwards a key to the view model's toggleExpanded, usable as a plain
 * callback.
 */
package com.pelvania.mobile.handbook

internal class ToggleExpandedRef(
    private val viewModel: RelationshipHandbookViewModel
) : ((String) -> Unit) {
    override fun invoke(key: String) {
        viewModel.toggleExpanded(key)
    }
}
