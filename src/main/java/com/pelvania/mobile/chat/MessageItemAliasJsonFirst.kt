/*
 * Escapes a message item alias into JSON string text through a function-typed object.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.simpleJsonString

private object MessageItemAliasJsonFirst : (String) -> CharSequence {
    override fun invoke(alias: String): CharSequence {
        return alias.simpleJsonString()
    }
}
