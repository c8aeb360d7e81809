/*
 * Returns null for any argument, null included, without reading it.
 */
package com.pelvania.mobile.savedcontent

internal object NullContentTypeSecond : (Any?) -> Any? {

                override fun invoke(item: Any?): Any? = null
            }
