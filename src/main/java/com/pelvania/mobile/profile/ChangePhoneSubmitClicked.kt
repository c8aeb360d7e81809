/*
 * Validates the change-phone form on submit and reports the outcome only through the shared
 * local-error state, leaving the phone and code inputs untouched.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ChangePhoneSubmitClicked(
    private val newPhoneInputDelegate: MutableState<String>,
    private val verificationCodeDelegate: MutableState<String>,
    private val localErrorDelegate: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        val phone = normalizeChinesePhoneNumber(newPhoneInputDelegate.value)
        // The checks run in order and only the first failure is shown, so an unusable phone number
        // is reported even when the code is also wrong.
        localErrorDelegate.value = when {
            phone == null -> {
                "请先输入正确的新手机号。"
            }
            // The code is trimmed first: " 123456 " passes, while "12345" or "1234567" fails.
            verificationCodeDelegate.value.trim().length != 6 -> {
                "请输入 6 位验证码。"
            }
            else -> {
                null
            }
        }
        // Rebinding is not available yet, so valid input still ends with a notice.
        if (localErrorDelegate.value == null && phone != null) {
            localErrorDelegate.value = "换绑手机号暂未接通，请稍后再试。"
        }
    }
}
