/*
 * Checks that ChangePhoneSubmitClicked validates the new number before the code, and that a valid
 * pair ends in the not-available notice. It also checks how maskProfilePhoneNumber masks a number.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileChangePhoneTest {
    /**
     * Each call gets fresh state holders and returns the error text the click leaves behind.
     */
    private fun submit(phone: String, code: String): String? {
        val error = mutableStateOf<String?>(null)
        ChangePhoneSubmitClicked(mutableStateOf(phone), mutableStateOf(code), error)()
        return error.value
    }

    @Test
    fun theNewNumberIsCheckedBeforeTheCodeAndAValidRequestEndsInTheNotAvailableNotice() {
        assertEquals("请先输入正确的新手机号。", submit("12345", ""))
        assertEquals("请输入 6 位验证码。", submit("139 1234 5678", "12345"))
        // Spaces, dashes and a +86 prefix in the number are accepted, as is whitespace around the
        // six-digit code.
        assertEquals("换绑手机号暂未接通，请稍后再试。", submit("+86 139-1234-5678", " 123456 "))
        // The +86 prefix is dropped, and the first three and last four digits are kept:
        // 13912345678 becomes 139****5678.
        assertEquals("139****5678", maskProfilePhoneNumber("+8613912345678"))
    }
}
