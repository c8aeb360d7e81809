/*
 * Checks comfort voucher input. Title and reason are trimmed, then tested for emptiness and a
 * length limit, giving a Chinese message or null when valid. validateCreate bundles both results
 * with the trimmed values into ComfortVoucherInputValidation. Idempotency keys are trimmed and
 * checked against a pattern, and errors are classified as inventory-full by their message text.
 */
package com.pelvania.mobile.coupon

object ComfortVoucherValidation {
    const val TITLE_MAX_LENGTH = 20
    const val REASON_MAX_LENGTH = 200
    const val RESPONSE_MESSAGE_MAX_LENGTH = 200

    /**
     * A key must start with a letter or digit and be 1 to 256 characters long, using only letters,
     * digits, dot, underscore, colon and hyphen.
     */
    private val idempotencyKeyPattern = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,255}\$")

    fun normalizeTitle(value: String): String = value.trim()

    fun normalizeReason(value: String): String = value.trim()

    /**
     * Length is counted in UTF-16 chars after trimming, so a 21-character title fails and a
     * 20-character one passes.
     */
    fun titleError(value: String): String? =
        when {
            normalizeTitle(value).isEmpty() -> "请先写一句哄哄券标题。"
            normalizeTitle(value).length > TITLE_MAX_LENGTH -> "标题最多 $TITLE_MAX_LENGTH 个字。"
            else -> null
        }

    fun reasonError(value: String): String? =
        when {
            normalizeReason(value).isEmpty() -> "请写下这张券想替你表达什么。"
            normalizeReason(value).length > REASON_MAX_LENGTH -> "理由最多 $REASON_MAX_LENGTH 个字。"
            else -> null
        }

    /**
     * The errors are computed on already-trimmed values, so trimming again inside titleError and
     * reasonError changes nothing.
     */
    fun validateCreate(title: String, reason: String): ComfortVoucherInputValidation {
        val normalizedTitle = normalizeTitle(title)
        val normalizedReason = normalizeReason(reason)
        return ComfortVoucherInputValidation(
            title = normalizedTitle,
            reason = normalizedReason,
            titleError = titleError(normalizedTitle),
            reasonError = reasonError(normalizedReason)
        )
    }

    fun validateResponseMessage(value: String): String? =
        when {
            value.trim().isEmpty() -> "先写一句想回复的话。"
            value.trim().length > RESPONSE_MESSAGE_MAX_LENGTH -> "回复最多 $RESPONSE_MESSAGE_MAX_LENGTH 个字。"
            else -> null
        }

    /**
     * Returns the trimmed key. require throws IllegalArgumentException on a mismatch, for example
     * for an empty key or one containing a space.
     */
    fun requireIdempotencyKey(value: String): String =
        value.trim().also { key ->
            require(idempotencyKeyPattern.matches(key)) {
                "Idempotency-Key must match the comfort coupon token format."
            }
        }

    // Joins the messages of the error and all its causes, then looks for known "inventory full" markers.
    fun isInventoryFullError(error: Throwable): Boolean {
        val text =
            buildString {
                append(error.message.orEmpty())
                var current: Throwable? = error.cause
                while (current != null) {
                    append(' ')
                    append(current.message.orEmpty())
                    current = current.cause
                }
            }.lowercase()
        // English markers match in any case because the text was lowercased, and a cause with a
        // null message adds only a space.
        return listOf(
            "inventory_full",
            "inventory full",
            "库存已满",
            "库存上限"
        ).any { text.contains(it) }
    }
}
