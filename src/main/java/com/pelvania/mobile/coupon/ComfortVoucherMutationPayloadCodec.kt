/*
 * Turns a journaled voucher mutation back into a typed create or use request. It returns null
 * whenever the stored fingerprint is malformed or disagrees with the entry's other fields. decode
 * picks a parser by entry kind: create payloads are read as two length-prefixed fields, and use
 * payloads are split on a fixed thread marker.
 */
package com.pelvania.mobile.coupon

internal object ComfortVoucherMutationPayloadCodec {
    fun decode(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationPayload? {
        return when (entry.kind) {
            ComfortVoucherMutationKind.CREATE -> {
                // A create entry must carry the literal business id "create"; any other value
                // rejects it before the fingerprint is parsed.
                if (entry.businessId != "create") {
                    return null
                }
                decodeCreate(entry.requestFingerprint)
            }
            ComfortVoucherMutationKind.USE -> decodeUse(entry)
        }
    }

    // Format: "<len>:<title>|<len>:<reason>"
    private fun decodeCreate(payload: String): ComfortVoucherMutationPayload.Create? {
        // Example: "5:Hello|3:Bad" yields title Hello ending at cursor 7, where the '|' is
        // checked, then reason Bad ending at 13, the full length.
        val title = readLengthPrefixed(payload, startAt = 0) ?: return null
        if (payload.getOrNull(title.nextCursor) != '|') return null
        val reason = readLengthPrefixed(payload, startAt = title.nextCursor + 1) ?: return null
        // Trailing characters after the reason, or an empty title or reason, make the whole
        // payload unreadable.
        if (reason.nextCursor != payload.length || title.value.isEmpty() || reason.value.isEmpty()) {
            return null
        }
        return ComfortVoucherMutationPayload.Create(
            title = title.value,
            reason = reason.value
        )
    }

    // Format: "coupon:<couponId>|thread:<threadId>"
    private fun decodeUse(entry: ComfortVoucherMutationJournalEntry): ComfortVoucherMutationPayload.Use? {
        val fingerprint = entry.requestFingerprint
        val marker = fingerprint.indexOf("|thread:")
        if (!fingerprint.startsWith("coupon:") || marker < 0) return null
        val couponId = fingerprint.substring("coupon:".length, marker).trim()
        // The fingerprint's coupon id must equal the entry's business id. A blank thread id after
        // the marker, as in "coupon:c1|thread:", becomes null.
        if (couponId.isEmpty() || couponId != entry.businessId) return null
        val threadId = fingerprint.substring(marker + "|thread:".length).trim().ifEmpty { null }
        return ComfortVoucherMutationPayload.Use(couponId, threadId)
    }

    private fun readLengthPrefixed(payload: String, startAt: Int): LengthPrefixedValue? {
        val colon = payload.indexOf(':', startIndex = startAt)
        // This rejects both a missing colon (-1) and an empty length prefix such as ":abc".
        if (colon <= startAt) return null
        val length = payload.substring(startAt, colon).toIntOrNull() ?: return null
        if (length < 0) return null
        val valueStart = colon + 1
        // Because values are cut by length rather than by delimiter, a title or reason may itself
        // contain '|' or ':'.
        val valueEnd = valueStart + length
        if (valueEnd > payload.length) return null
        return LengthPrefixedValue(
            value = payload.substring(valueStart, valueEnd),
            nextCursor = valueEnd
        )
    }

    private data class LengthPrefixedValue(
        val value: String,
        val nextCursor: Int
    )
}
