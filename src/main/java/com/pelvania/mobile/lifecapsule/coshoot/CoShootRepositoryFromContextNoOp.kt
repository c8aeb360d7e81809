/*
 * Defines a private function object that takes no input and returns null.
 */
package com.pelvania.mobile.lifecapsule.coshoot

private object CoShootRepositoryFromContextNoOp : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
