/*
 * A field mapper that returns an empty map for any value, null included.
 */
package com.pelvania.mobile.auth

object TraceAuthFlowEmptyFields : (Any?) -> Map<String, String> {
    override fun invoke(value: Any?): Map<String, String> = emptyMap()
}
