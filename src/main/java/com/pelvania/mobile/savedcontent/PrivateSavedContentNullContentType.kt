/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pelvania.mobile.savedcontent

public object PrivateSavedContentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
