/*
 * A zero-argument Boolean function that returns the result of runtime.semanticClick.
 */
package com.pelvania.mobile.home.hero

internal class HeroSemanticClick(
    private val runtime: HeroHostRuntime,
) : () -> Boolean {
    override fun invoke(): Boolean = runtime.semanticClick()
}
