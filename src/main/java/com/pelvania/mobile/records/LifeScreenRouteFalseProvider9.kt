/*
 * Boolean provider whose every invocation returns false.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteFalseProvider9 : () -> Boolean {
    override fun invoke(): Boolean = false
}
