/*
 * A singleton supplier that always returns null; its Nothing? return type fits any nullable result
 * type.
 */
package com.pelvania.mobile.auth

private object NullSessionLambda : () -> Nothing? {
    override operator fun invoke(): Nothing? = null
}
