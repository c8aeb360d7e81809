package com.pelvania.mobile.savedcontent

/**
 * Every item gets the same null type, so all slots are interchangeable.
 */
private object NullContentTypeSecond : (Any?) -> Any? {

                override fun invoke(item: Any?): Any? = null
            }
