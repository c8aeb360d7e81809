package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant
import java.time.LocalDate

// Includes the field-level validators for the response JSON (required strings,
// identifiers, dates, weekdays, numeric ranges and optional values), plus the
// PelvaniaNativeMetadata value holder that carries the parsed session metadata.
class NativeAuthResponseParser {

    private data class PelvaniaNativeMetadata(
        val identityDomain: String,
        val productId: String,
        val appId: String,
        val sessionClass: String,
        val sessionId: String,
        val installationId: String,
        val accessMode: String,
        val assuranceLevel: String,
        val assuranceFirstFactor: String,
        val tokenType: String,
        val sameClassSessionReplaced: Boolean,
        val registrationStatus: String,
        val expiresIn: Long?,
    )

    private fun requireFirstString(
        json: SimpleJsonObject,
        keys: Array<String>,
        nested: SimpleJsonObject? = null,
    ): String {
        /**
         * Top-level keys are tried in order first, and the nested object is consulted only when
         * none of them holds a non-blank value. The error names only the first key.
         */
        return keys.firstNotNullOfOrNull { key -> json.string(key)?.takeIf(String::isNotBlank) }
            ?: nested?.run {
                keys.firstNotNullOfOrNull { key -> string(key)?.takeIf(String::isNotBlank) }
                    ?: if ("accountId" in keys || "account_id" in keys) string("id") else null
            }
            ?: throw IllegalArgumentException("${keys.first()} is required")
    }

    private fun SimpleJsonObject.requirePetDiaryKeys(
        required: Set<String>,
        allowed: Set<String>,
        label: String,
    ) {
        // Required keys are checked before unknown ones, and the error names the label, not the
        // missing key.
        required.forEach { key ->
            require(has(key)) { "$label is missing a required field" }
        }
        // Extra fields are rejected rather than ignored, and every unknown name is listed.
        val unexpected = keys().asSequence().filterNot(allowed::contains).toSet()
        require(unexpected.isEmpty()) { "$label contains unsupported fields: ${unexpected.joinToString()}" }
    }

    private fun SimpleJsonObject.requiredPetDiaryObjectList(key: String): List<SimpleJsonObject> {
        val values = array(key) ?: throw IllegalArgumentException("$key must be an array")
        // A single non-object element fails the whole list.
        return (0 until values.length()).map { index ->
            values.obj(index) ?: throw IllegalArgumentException("$key must contain only objects")
        }
    }

    private fun SimpleJsonObject.requiredPetDiaryStringList(key: String): List<String> =
        requiredStringList(key)

    private fun requirePetDiaryIdentifier(value: String, field: String): String {
        val normalized = value.trim()
        // Length is measured after trimming, and the trimmed value is returned.
        require(normalized.isNotEmpty() && normalized.length <= 128) {
            "$field must be a non-empty identifier no longer than 128 characters"
        }
        require(normalized.none(Char::isISOControl)) { "$field must not contain control characters" }
        return normalized
    }

    private fun requirePetDiaryDate(value: String): String {
        val normalized = value.trim()
        runCatching { LocalDate.parse(normalized) }
            .getOrElse { throw IllegalArgumentException("Pet Diary date must be ISO-8601 date") }
        // The trimmed text is returned, not a reformatted date.
        return normalized
    }

    private fun requirePetDiaryMonth(value: String): String {
        val normalized = value.trim()
        // Only the shape and the month are checked. "2024-13" fails the range check, and any
        // four-digit year passes.
        require(normalized.matches(Regex("\\d{4}-\\d{2}"))) { "Pet Diary month must be YYYY-MM" }
        val month = normalized.substringAfter('-').toInt()
        require(month in 1..12) { "Pet Diary month must contain a valid month" }
        return normalized
    }

    private fun requirePetDiaryPetKind(value: String): String {
        val normalized = value.trim()
        require(normalized == "relationship" || normalized == "private") {
            "PetDiary petKind is unsupported"
        }
        return normalized
    }

    private fun requirePetDiaryWeekday(value: String): String {
        val normalized = value.trim()
        require(normalized in setOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")) {
            "PetDiary weekday is unsupported"
        }
        return normalized
    }

    private fun requirePetDiaryWeekdayForDate(value: String, diaryProductDate: String): String {
        val normalized = requirePetDiaryWeekday(value)
        // ISO dayOfWeek runs from 1 (Monday) to 7 (Sunday), so the else branch covers only Sunday.
        // diaryProductDate is parsed as given and should already be a valid ISO date.
        val expected = when (LocalDate.parse(diaryProductDate).dayOfWeek.value) {
            1 -> "周一"
            2 -> "周二"
            3 -> "周三"
            4 -> "周四"
            5 -> "周五"
            6 -> "周六"
            else -> "周日"
        }
        require(normalized == expected) { "PetDiary weekday must match diaryProductDate" }
        return normalized
    }

    private fun requirePetDiaryInstant(value: String, field: String): String {
        val normalized = value.trim()
        runCatching { Instant.parse(normalized) }
            .getOrElse { throw IllegalArgumentException("$field must be an ISO-8601 instant") }
        return normalized
    }

    private fun SimpleJsonObject.requireString(key: String): String = requiredString(key)

    private fun SimpleJsonObject.requiredUniqueStringList(key: String): List<String> =
        requiredStringList(key).also { values ->
            require(values.size == values.distinct().size) { "$key must contain unique values" }
        }

    private fun SimpleJsonObject.requireBoolean(key: String): Boolean {
        require(has(key)) { "$key is required" }
        return boolean(key)
    }

    private fun SimpleJsonObject.requirePositiveInt(key: String): Int {
        // Long.MIN_VALUE is the default, so a missing key fails the range check below. Checking
        // the range before toInt keeps 3000000000 from wrapping to a negative Int.
        val value = long(key, Long.MIN_VALUE)
        require(value in 1..Int.MAX_VALUE.toLong()) { "$key must be a positive integer" }
        return value.toInt()
    }

    private fun SimpleJsonObject.requireNonNegativeInt(key: String): Int {
        // The same sentinel applies here, so a missing key is rejected rather than read as 0.
        val value = long(key, Long.MIN_VALUE)
        require(value in 0..Int.MAX_VALUE.toLong()) { "$key must be a non-negative integer" }
        return value.toInt()
    }

    private fun SimpleJsonObject.optionalNonNegativeInt(key: String): Int? =
        if (has(key)) requireNonNegativeInt(key) else null

    private fun SimpleJsonObject.requirePercentageInt(key: String): Int {
        val value = requireNonNegativeInt(key)
        require(value <= 100) { "$key must be between 0 and 100" }
        return value
    }

    private fun SimpleJsonObject.optionalBoolean(key: String): Boolean? =
        if (has(key)) boolean(key) else null

    private fun firstNonBlank(vararg candidates: String?): String? =
        candidates.firstOrNull { !it.isNullOrBlank() }?.trim()
}
