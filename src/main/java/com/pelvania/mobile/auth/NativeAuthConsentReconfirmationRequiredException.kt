/*
 * Exception whose message asks the user to re-read and accept the updated user agreement or
 * privacy policy.
 */
package com.pelvania.mobile.auth

class NativeAuthConsentReconfirmationRequiredException : IllegalStateException(
    "用户协议或隐私政策已更新，请重新阅读并同意后再试。"
)
