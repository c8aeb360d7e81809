/*
 * Defines a private no-argument function object whose only result is null.
 */
package com.pelvania.mobile.lifecapsule.coshoot

private object CoShootRepositoryNoOp : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
