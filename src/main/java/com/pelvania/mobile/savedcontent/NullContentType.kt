/*
 * Function object that returns null whatever item it receives.
 */
package com.pelvania.mobile.savedcontent

internal object NullContentType : (Any?) -> Any? {

                override fun invoke(item: Any?): Any? = null
            }
