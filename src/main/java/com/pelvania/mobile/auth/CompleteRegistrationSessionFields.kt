/*
 * Uses authFlowSessionFields as the field mapper for registration-completion sessions.
 */
package com.pelvania.mobile.auth

internal val completeRegistrationSessionFields: (NativeAuthSessionSnapshot) -> Map<String, String> =
    ::authFlowSessionFields
