package com.pelvania.mobile.chat

import com.pelvania.mobile.json.simpleJsonString

// JSON escape for each preview line item
private object TimelinePreviewLineJson : (String) -> CharSequence {
    /**
     * Handles one line per call; no joining or separator is added here.
     */
    override fun invoke(line: String): CharSequence {
        return line.simpleJsonString()
    }
}
