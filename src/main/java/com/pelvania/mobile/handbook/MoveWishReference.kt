/*
 * Wraps a bound, two-argument reference to the view model's moveWish, passing the wish text and
 * target position through unchanged.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MoveWishReference(viewModel: Any) :
    FunctionReferenceImpl(
        2,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "moveWish",
        "moveWish(Ljava/lang/String;I)V",
        0,
    ),
    (String, Int) -> Any? {
    /**
     * The position is not validated here; moveWish receives it as given.
     */
    override fun invoke(text: String, position: Int) {
        (receiver as RelationshipHandbookViewModel).moveWish(text, position)
    }
}
