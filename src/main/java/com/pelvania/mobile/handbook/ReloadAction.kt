/*
 * A callback that calls the view model's load each time it is invoked.
 */
package com.pelvania.mobile.handbook

internal class ReloadAction(private val viewModel: RelationshipHandbookViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
