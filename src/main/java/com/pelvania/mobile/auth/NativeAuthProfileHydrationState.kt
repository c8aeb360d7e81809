/*
 * The three states of profile loading: idle, in progress, or failed in a way that can be retried.
 */
package com.pelvania.mobile.auth

enum class NativeAuthProfileHydrationState {
    IDLE,
    LOADING,
    RETRYABLE_ERROR
}
