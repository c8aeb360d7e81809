/*
 * Names three outcomes, keep, refresh or clear, for handling a stored session on restore.
 */
package com.pelvania.mobile.auth

enum class StoredNativeAuthSessionRestoreAction {
    KEEP,
    REFRESH,
    CLEAR,
}
