/*
 * Wraps a bound, two-argument reference to the view model's startManualEdit, forwarding the text
 * and a nullable index.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartManualEditReference(viewModel: Any) :
    FunctionReferenceImpl(
        2,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "startManualEdit",
        "startManualEdit(Ljava/lang/String;Ljava/lang/Integer;)V",
        0,
    ),
    (String, Int?) -> Any? {
    /**
     * A null index is passed on as null; this wrapper does not interpret it.
     */
    override fun invoke(text: String, index: Int?) {
        (receiver as RelationshipHandbookViewModel).startManualEdit(text, index)
    }
}
