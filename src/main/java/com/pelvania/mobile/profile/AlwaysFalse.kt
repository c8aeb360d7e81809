/*
 * Predicate that ignores its Boolean argument and always returns false.
 */
package com.pelvania.mobile.profile

private object AlwaysFalse : (Boolean) -> Boolean {
    override fun invoke(value: Boolean): Boolean {
        return false
    }
}
