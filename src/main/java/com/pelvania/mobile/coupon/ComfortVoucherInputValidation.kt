/*
 * Holds a title and reason with their error messages, and is valid only when both errors are null.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherInputValidation(
    val title: String,
    val reason: String,
    val titleError: String?,
    val reasonError: String?,
) {
    val isValid: Boolean
        get() = titleError == null && reasonError == null
}
