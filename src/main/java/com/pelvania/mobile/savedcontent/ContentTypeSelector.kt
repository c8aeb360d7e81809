/*
 * Returns a message stream row's contentType as a plain function value.
 */
package com.pelvania.mobile.savedcontent

internal object ContentTypeSelector : (PrivateSavedContentMessageStreamItem) -> Any {
    override fun invoke(row: PrivateSavedContentMessageStreamItem): Any = row.contentType
}
