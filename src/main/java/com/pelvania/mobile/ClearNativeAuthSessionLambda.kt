/*
 * Function object that forwards a nullable message to MainActivity to clear its native auth
 * session.
 */
package com.pelvania.mobile

internal class ClearNativeAuthSessionLambda(private val activity: MainActivity) : (String?) -> Unit {
    override fun invoke(message: String?) {
        activity.clearNativeAuthSession(message)
    }
}
