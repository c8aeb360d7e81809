/*
 * Groups an enabled flag, content and state descriptions, and an optional click label.
 */
package com.pelvania.mobile.home

internal data class HomeHeroInteractionSemantics(
    val actionEnabled: Boolean,
    val contentDescription: String,
    val stateDescription: String,
    val clickLabel: String?,
)
