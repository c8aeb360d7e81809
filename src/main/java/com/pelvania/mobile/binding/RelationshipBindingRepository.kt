package com.pelvania.mobile.binding

/**
 * Only these codes count as authority failures; other 4xx codes such as 400 or 409 are not in the
 * set.
 */
internal val RELATIONSHIP_AUTHORITY_FAILURE_STATUS_CODES = setOf(
    401, 403, 404, 410, 423, 500, 502, 503, 504,
)

// Keeps only digits; bare 11-digit numbers are treated as mainland China (+86) numbers.
fun normalizeRelationshipBindingPhoneNumber(value: String): String {
    val trimmed = value.trim()
    val digits = trimmed.filter { it.isDigit() }
    // Branch order matters: a leading "+" keeps its digits as given. "(139) 1234-5678" becomes
    // "+8613912345678".
    return when {
        trimmed.startsWith("+") -> "+$digits"
        digits.length == 11 -> "+86$digits"
        digits.startsWith("86") -> "+$digits"
        else -> digits
    }
}

/**
 * Requires "+", a non-zero first digit, then 8–15 digits in total.
 */
fun isValidRelationshipBindingPhoneNumber(value: String): Boolean =
    Regex("""^\+[1-9]\d{7,14}$""").matches(value)

internal fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("RelationshipBindingRepository missing dependency for $methodName")
