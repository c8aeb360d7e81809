/*
 * Returns jsonString as a function value for mapping strings.
 */
package com.pelvania.mobile.auth

internal fun NativeAuthApiClient.jsonStringArrayFunction(): (String) -> String = ::jsonString
