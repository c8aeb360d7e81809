/*
 * Holds one AiOnlyComposerTrailingAction as an immutable value with data-class equality.
 */
package com.pelvania.mobile.chat

internal data class AiOnlyComposerTrailingActionModel(
    val action: AiOnlyComposerTrailingAction
)
