/*
 * Singleton no-op callback, usable wherever a () -> Unit handler is required.
 */
package com.pelvania.mobile.chat

private object AiComposerBarLambda1 : () -> Unit {
    override fun invoke() = Unit
}
