/*
 * Defines the upload task lifecycle states, each with the string used on the wire, and parses that
 * string back.
 */
package com.pelvania.mobile.records

enum class LocalUploadTaskState(val wireValue: String) {
    LOCAL_DRAFT("local_draft"),
    QUEUED("queued"),
    UPLOADING("uploading"),
    FAILED_RETRYABLE("failed_retryable"),
    PAUSED_NETWORK("paused_network"),
    PAUSED_AUTH_REQUIRED("paused_auth_required"),
    PAUSED_POLICY("paused_policy"),
    UPLOADED_PROCESSING("uploaded_processing"),
    SYNCED("synced"),
    DELETION_PENDING("deletion_pending"),
    DELETION_TOMBSTONE("deletion_tombstone"),
    FAILED_TERMINAL("failed_terminal"),
    CANCEL_REQUESTED("cancel_requested");

    /**
     * True for both deletion states; isDeletionPending narrows this to the first.
     */
    val isDeletionState: Boolean
        get() = this == DELETION_PENDING || this == DELETION_TOMBSTONE

    val isDeletionPending: Boolean
        get() = this == DELETION_PENDING

    companion object {
        /**
         * Trims whitespace, then matches exactly and case-sensitively; unknown values return null.
         */
        fun fromWireValue(value: String): LocalUploadTaskState? {
            val normalized = value.trim()
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
