package com.pelvania.mobile.records

/**
 * Whether the life features transport has a session (configured) and an active space (initialized).
 */
data class DatabaseReadiness(
    val configured: Boolean,
    val initialized: Boolean,
)
