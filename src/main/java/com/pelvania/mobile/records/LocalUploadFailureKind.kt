/*
 * Enumerates the ways a local upload can fail, and gives each one a fixed lowercase wire string.
 * fromWireValue turns such a string back into the matching constant.
 */
package com.pelvania.mobile.records

enum class LocalUploadFailureKind(val wireValue: String) {
    LOCAL_FILE_MISSING("local_file_missing"),
    LOCAL_FILE_EMPTY("local_file_empty"),
    MIME_TYPE_REJECTED("mime_type_rejected"),
    DURATION_TOO_LONG("duration_too_long"),
    SPACE_UNAVAILABLE("space_unavailable"),
    RELATIONSHIP_NOT_ACTIVE("relationship_not_active"),
    SLOT_CONFLICT("slot_conflict"),
    SERVER_VALIDATION_FAILED("server_validation_failed"),
    QUOTA_EXCEEDED("quota_exceeded"),
    UNSUPPORTED_SCHEMA("unsupported_schema"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    TIMEOUT("timeout"),
    DNS_FAILURE("dns_failure"),
    UPLOAD_URL_EXPIRED("upload_url_expired"),
    SERVER_5XX("server_5xx"),
    RATE_LIMITED("rate_limited"),
    SESSION_REFRESH_FAILED("session_refresh_failed"),
    COMPLETE_INTENT_UNKNOWN("complete_intent_unknown"),
    BUSINESS_CREATE_UNKNOWN("business_create_unknown");

    companion object {
        fun fromWireValue(value: String): LocalUploadFailureKind? {
            // Whitespace at either end is removed before matching, but case still counts. "
            // timeout " returns TIMEOUT, while "TIMEOUT" returns null.
            val needle = value.trim()
            // Each wire string is unique, so at most one entry can match. An empty or unknown
            // string returns null.
            return entries.firstOrNull { it.wireValue == needle }
        }
    }
}
