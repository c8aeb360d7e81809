/*
 * Turns a call-session JSON string into overlay state by matching each needed field with a regex
 * rather than a full JSON parser. A missing text field becomes an empty string, and a missing flag
 * becomes false.
 */
package com.pelvania.mobile.ui

fun parseMobileShellCallOverlayState(callSessionJson: String?): MobileShellCallOverlayState? {
    // Null, blank, or text not wrapped in braces yields null rather than a default state.
    val normalizedJson = callSessionJson
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.startsWith("{") && it.endsWith("}") }
        ?: return null
    return MobileShellCallOverlayState(
        status = readJsonStringField(normalizedJson, "status"),
        displayMode = readJsonStringField(normalizedJson, "displayMode"),
        mediaMode = readJsonStringField(normalizedJson, "mediaMode"),
        cameraOn = readJsonBooleanField(normalizedJson, "cameraOn"),
    )
}

private fun readJsonStringField(
    json: String,
    fieldName: String,
): String {
    // Takes the first quoted value anywhere in the text, so a value containing a double quote does
    // not match.
    val pattern = Regex("\\\"${Regex.escape(fieldName)}\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"")
    return pattern.find(json)
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()
        ?: ""
}

private fun readJsonBooleanField(
    json: String,
    fieldName: String,
): Boolean {
    // Accepts true, false, 1 or 0, quoted or not, in any case.
    val pattern = Regex("\\\"${Regex.escape(fieldName)}\\\"\\s*:\\s*(true|false|\\\"true\\\"|\\\"false\\\"|1|0)", RegexOption.IGNORE_CASE)
    return pattern.find(json)
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()
        ?.trim('"')
        ?.let { value -> value.equals("true", ignoreCase = true) || value == "1" }
        ?: false
}
