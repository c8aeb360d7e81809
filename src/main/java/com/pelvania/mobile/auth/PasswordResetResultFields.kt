/*
 * Turns password-reset results into string fields through authFlowPasswordResetResultFields.
 */
package com.pelvania.mobile.auth

internal val passwordResetResultFields: (NativePasswordResetResult) -> Map<String, String> =
    ::authFlowPasswordResetResultFields
