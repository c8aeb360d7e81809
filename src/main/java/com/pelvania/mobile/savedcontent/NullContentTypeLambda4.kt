/*
 * Content-type function giving null for every item passed in.
 */
package com.pelvania.mobile.savedcontent

internal object NullContentTypeLambda4 : (Any?) -> Any? {

                override fun invoke(item: Any?): Any? = null
            }
