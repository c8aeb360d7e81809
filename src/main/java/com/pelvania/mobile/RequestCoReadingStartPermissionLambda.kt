/*
 * Private adapter that passes an expected scope key and a start action to MainActivity's together
 * co-reading permission request.
 */
package com.pelvania.mobile

private class RequestCoReadingStartPermissionLambda(private val activity: MainActivity) : (String, () -> Unit) -> Unit {
    override fun invoke(expectedScopeKey: String, start: () -> Unit) {
        activity.requestTogetherCoReadingStartPermission(expectedScopeKey, start)
    }
}
