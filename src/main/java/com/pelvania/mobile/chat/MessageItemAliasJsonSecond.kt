/*
 * Escapes a message item alias into JSON string text, the same conversion as
 * MessageItemAliasJsonFirst.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.simpleJsonString

private object MessageItemAliasJsonSecond : (String) -> CharSequence {
    override fun invoke(alias: String): CharSequence {
        return alias.simpleJsonString()
    }
}
