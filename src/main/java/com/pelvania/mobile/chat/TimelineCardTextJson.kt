package com.pelvania.mobile.chat

import com.pelvania.mobile.json.simpleJsonString

// JSON helper for timeline card text: escapes string
private object TimelineCardTextJson : (String) -> CharSequence {
    /**
     * Adds nothing beyond simpleJsonString; the result is returned as is.
     */
    override fun invoke(text: String): CharSequence {
        return text.simpleJsonString()
    }
}
