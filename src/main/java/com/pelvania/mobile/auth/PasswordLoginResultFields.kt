/*
 * Turns password-login results into string fields through authFlowResultFields.
 */
package com.pelvania.mobile.auth

internal val passwordLoginResultFields: (NativePasswordLoginResult) -> Map<String, String> =
    ::authFlowResultFields
