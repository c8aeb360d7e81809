/*
 * Wraps a bound, two-argument reference to the view model's startWishEdit, forwarding the text and
 * a nullable index unchanged.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartWishEditReference(viewModel: Any) :
    FunctionReferenceImpl(
        2,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "startWishEdit",
        "startWishEdit(Ljava/lang/String;Ljava/lang/Integer;)V",
        0,
    ),
    (String, Int?) -> Any? {
    /**
     * A null index is passed on as null; this wrapper does not interpret it.
     */
    override fun invoke(text: String, index: Int?) {
        (receiver as RelationshipHandbookViewModel).startWishEdit(text, index)
    }
}
