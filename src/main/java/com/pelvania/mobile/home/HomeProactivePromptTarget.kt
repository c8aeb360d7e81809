/*
 * Names an action, whose parameters default to a freshly constructed
 * HomeProactivePromptTargetParams.
 */
package com.pelvania.mobile.home

data class HomeProactivePromptTarget(
    val action: String,
    val params: HomeProactivePromptTargetParams = HomeProactivePromptTargetParams(),
)
