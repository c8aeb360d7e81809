package com.pelvania.mobile.records

import com.pelvania.mobile.json.SimpleJsonObject

class LifeFeaturesTransportRepository {
    companion object {
        /**
         * Throws if the key is missing or not an array. A single non-object element rejects the
         * whole list, and an empty array yields an empty list.
         */
        private fun requiredCanonicalObjectList(json: SimpleJsonObject, key: String): List<SimpleJsonObject> {
            val array = json.array(key) ?: throw IllegalArgumentException("Canonical $key must be an array of objects.")
            return (0 until array.length()).map { index ->
                array.obj(index) ?: throw IllegalArgumentException("Canonical $key must contain only objects.")
            }
        }

        private fun parseCanonicalLifeCapsuleMonthlyView(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null
        ): LifeCapsuleMonthlyView {
            val json = SimpleJsonObject.parse(rawJson)
            val month = json.requiredStringValue("month")
            // The pattern is checked before parsing, so only the exact expected month form reaches
            // YearMonth.parse.
            check(CANONICAL_MONTH_PATTERN.matches(month)) { "Canonical Life Capsule monthly month is invalid." }
            val parsedMonth = java.time.YearMonth.parse(month)
            val weekday = json.requiredInt("weekday")
            // Weekday uses Sunday as 0 through Saturday as 6, matching canonicalWeekday.
            check(weekday in 0..6) { "Canonical Life Capsule monthly weekday is invalid." }
            // Any other zone is rejected. That is why the result can hard-code the timezone.
            check(json.requiredStringValue("timezone") == "Asia/Shanghai") {
                "Canonical Life Capsule monthly timezone is invalid."
            }
            val relationshipSegmentId = json.optionalCanonicalIdentifier(
                key = "relationshipSegmentId",
                fieldName = "Canonical Life Capsule monthly relationshipSegmentId"
            )
            // The segment id must match the trimmed requested spaceId for a relationship scope and
            // must be absent for a personal one. With no expected scope nothing is checked.
            when (expectedScope?.scopeKind) {
                LifeCapsuleScopeKind.RELATIONSHIP -> check(
                    relationshipSegmentId == expectedScope.spaceId.trim()
                ) {
                    "Canonical Life Capsule monthly relationshipSegmentId does not match the requested scope."
                }
                LifeCapsuleScopeKind.PERSONAL -> check(relationshipSegmentId == null) {
                    "Canonical personal Life Capsule monthly view must not carry a relationshipSegmentId."
                }
                else -> Unit
            }
            // Fallback order: segment id from the payload, then the requested scope's spaceId,
            // then a personal id built from the trimmed account id, then a fixed placeholder. A
            // blank account id is skipped.
            val scopeId = relationshipSegmentId
                ?: expectedScope?.spaceId
                ?: accountId?.trim()?.takeIf(String::isNotEmpty)?.let(::personalLifeCapsuleScopeId)
                ?: "canonical-life-capsule"
            val days = requiredCanonicalObjectList(json, "days").map { day ->
                val productDate = canonicalLifeScreenDateOrNull(day.requiredStringValue("productDate"))
                    ?: throw IllegalArgumentException("Canonical Life Capsule monthly day productDate is invalid.")
                // Each day must fall inside the view's month, for example 2024-03-05 only in month
                // 2024-03.
                check(java.time.YearMonth.from(java.time.LocalDate.parse(productDate)) == parsedMonth) {
                    "Canonical Life Capsule monthly day does not belong to the requested month."
                }
                // Every day must carry the view's weekday and its date must really fall on it, so
                // a monthly view only lists dates sharing one weekday.
                check(day.requiredInt("weekday") == weekday && productDate.canonicalWeekday() == weekday) {
                    "Canonical Life Capsule monthly day weekday is invalid."
                }
                LifeCapsuleMonthlyDay(
                    productDate = productDate,
                    weekday = weekday,
                    slots = day.requiredCanonicalSetlogSlots(expectedScope = expectedScope).map { slot ->
                        val hour = slot.requiredInt("hour")
                        val relationship = slot.obj("relationship") ?: throw IllegalStateException(
                            "Canonical Life Capsule monthly slot relationship is invalid."
                        )
                        LifeCapsuleMonthlySlot(
                            hour = hour,
                            relationshipMode = relationship.requiredStringValue("mode"),
                            relationshipSegmentId = relationship.optionalCanonicalIdentifier(
                                key = "segmentId",
                                fieldName = "Canonical Life Capsule monthly slot segmentId"
                            ),
                            state = slot.requiredStringValue("state"),
                            selfMissingCaption = slot.string("selfMissingCaption"),
                            partnerMissingCaption = slot.string("partnerMissingCaption"),
                            self = slot.obj("self")?.let {
                                // Both clips are parsed in canonical mode against their own slot's
                                // hour and owner, using the day's validated date.
                                it.parseCanonicalSetlogClip(
                                    spaceId = scopeId,
                                    accountId = accountId,
                                    hour = hour,
                                    owner = "self",
                                    canonicalProductDate = productDate,
                                    canonicalOnly = true,
                                    expectedHour = hour,
                                    expectedOwner = "self"
                                )
                            },
                            partner = slot.obj("partner")?.let {
                                it.parseCanonicalSetlogClip(
                                    spaceId = scopeId,
                                    accountId = accountId,
                                    hour = hour,
                                    owner = "partner",
                                    canonicalProductDate = productDate,
                                    canonicalOnly = true,
                                    expectedHour = hour,
                                    expectedOwner = "partner"
                                )
                            }
                        )
                    }
                )
            }
            return LifeCapsuleMonthlyView(
                month = month,
                weekday = weekday,
                timezone = "Asia/Shanghai",
                relationshipSegmentId = relationshipSegmentId,
                days = days
            )
        }

        // Sunday maps to 0, Monday to 1, ... Saturday to 6.
        private fun String.canonicalWeekday(): Int =
            java.time.LocalDate.parse(this).dayOfWeek.value % 7

        /**
         * Accepts only a date whose ISO form is exactly the input: surrounding whitespace, strings
         * the pattern rejects, parse failures and any value that LocalDate would print differently
         * all give null.
         */
        private fun canonicalLifeScreenDateOrNull(value: String): String? =
            value.takeIf { it.isNotEmpty() && it == it.trim() && CANONICAL_PRODUCT_DATE_PATTERN.matches(it) }
                ?.let { runCatching { java.time.LocalDate.parse(it).toString() }.getOrNull() }
                ?.takeIf { it == value }

        private fun String.requireCanonicalIdentifier(fieldName: String): String =
            takeIf { it.length in 1..128 && CANONICAL_IDENTIFIER_PATTERN.matches(it) }
                ?: throw IllegalArgumentException("$fieldName is invalid.")

        /**
         * Absent and explicit JSON null both mean no identifier. Any present value must be a
         * string of 1 to 128 characters matching the identifier pattern.
         */
        private fun SimpleJsonObject.optionalCanonicalIdentifier(key: String, fieldName: String): String? =
            if (has(key) && !isNull(key)) {
                requiredStringValue(key).requireCanonicalIdentifier(fieldName)
            } else {
                null
            }

        private fun parseLifeFeaturesToday(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            mediaReadUrlFactory: ((String) -> String)? = null,
            canonicalOnly: Boolean = false
        ): LifeFeaturesToday {
            val json = SimpleJsonObject.parse(rawJson)
            (json.obj("canonicalDay") ?: json.takeIf { it.has("slots") })?.let { canonicalDay ->
                return parseCanonicalLifeFeaturesToday(
                    day = canonicalDay,
                    settings = json.obj("canonicalSettings"),
                    expectedScope = expectedScope,
                    accountId = accountId,
                    mediaReadUrlFactory = mediaReadUrlFactory,
                    canonicalOnly = canonicalOnly
                )
            }
            // The legacy shape is accepted only when the caller allows non-canonical responses.
            check(!canonicalOnly) {
                "Canonical Life Capsule response must contain a canonical day payload."
            }
            val setLog = json.obj("setlog") ?: error("Life capsule response missing legacy payload.")
            val lifeScreen = json.obj("lifeScreen") ?: error("Life capsule response missing lifeScreen payload.")
            // Legacy responses carry spaceId and capsuleDate at the top level, and the same values
            // are handed to the setlog parser.
            return LifeFeaturesToday(
                spaceId = json.requiredString("spaceId"),
                capsuleDate = json.requiredString("capsuleDate"),
                setLog = parseLifeCapsuleToday(
                    spaceId = json.requiredString("spaceId"),
                    capsuleDate = json.requiredString("capsuleDate"),
                    json = setLog
                ),
                lifeScreen = parseLifeScreenToday(lifeScreen)
            )
        }

        private fun parseLifeScreenToday(
            json: SimpleJsonObject,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            mediaReadUrlFactory: ((String) -> String)? = null,
            canonicalOnly: Boolean = false
        ): LifeScreenToday {
            // Either "slots" or "moment" marks the canonical day shape.
            if (json.has("slots") || json.has("moment")) {
                return parseCanonicalLifeScreenToday(
                    day = json,
                    expectedScope = expectedScope,
                    accountId = accountId,
                    mediaReadUrlFactory = mediaReadUrlFactory,
                    canonicalOnly = canonicalOnly
                )
            }
            check(!canonicalOnly) {
                "Canonical Life Screen response must contain a canonical day payload."
            }
            return LifeScreenToday(
                dayId = json.requiredString("dayId"),
                spaceId = json.requiredString("spaceId"),
                capsuleDate = json.requiredString("capsuleDate"),
                status = json.requiredString("status"),
                prompts = json.stringList("prompts"),
                photos = json.objectList("photos").map { parseLifeScreenPhoto(it) },
                voicePostcards = json.objectList("voicePostcards").map { parseLifeScreenVoicePostcard(it) },
                voicePostcard = json.obj("voicePostcard")?.let { item -> parseLifeScreenVoicePostcard(item) }
            )
        }

        private fun parseCanonicalLifeFeaturesToday(
            day: SimpleJsonObject,
            settings: SimpleJsonObject?,
            expectedScope: LifeCapsuleRequestScope?,
            accountId: String?,
            mediaReadUrlFactory: ((String) -> String)?,
            canonicalOnly: Boolean
        ): LifeFeaturesToday {
            val productDate = day.canonicalProductDate(canonicalOnly)
            val spaceId = day.canonicalLifeCapsuleSpaceId(
                accountId = accountId,
                canonicalOnly = canonicalOnly,
                expectedScope = expectedScope
            )
            val clips = day.parseCanonicalSetlogClips(
                spaceId = spaceId,
                accountId = accountId,
                canonicalOnly = canonicalOnly,
                expectedScope = expectedScope
            )
            // The life screen is read from the same day object as the clips, so both share one
            // product date and scope.
            val lifeScreen = parseCanonicalLifeScreenToday(
                day = day,
                expectedScope = expectedScope,
                accountId = accountId,
                mediaReadUrlFactory = mediaReadUrlFactory,
                canonicalOnly = canonicalOnly
            )
            return LifeFeaturesToday(
                spaceId = spaceId,
                capsuleDate = productDate,
                setLog = LifeCapsuleToday(
                    settings = parseCanonicalLifeCapsuleSettings(
                        settings = settings,
                        spaceId = spaceId,
                        accountId = accountId,
                        canonicalOnly = canonicalOnly
                    ),
                    clips = clips,
                    error = null
                ),
                lifeScreen = lifeScreen
            )
        }

        private fun SimpleJsonObject.canonicalLifeCapsuleSpaceId(
            accountId: String?,
            canonicalOnly: Boolean,
            expectedScope: LifeCapsuleRequestScope? = null
        ): String {
            val canonicalSpaceId = optionalCanonicalIdentifier(
                key = "relationshipSegmentId",
                fieldName = "Canonical Life Capsule relationshipSegmentId"
            )
            // In canonical mode a relationship request must name its segment. Personal scopes and
            // lenient mode may omit it and fall back below.
            check(
                !canonicalOnly ||
                    expectedScope?.scopeKind != LifeCapsuleScopeKind.RELATIONSHIP ||
                    canonicalSpaceId != null
            ) {
                "Canonical Life Capsule day missing relationshipSegmentId."
            }
            // The first non-null candidate wins. The legacy "spaceId" field is ignored in
            // canonical mode, and the requested scope's spaceId is used only for a personal scope,
            // so a relationship id can only come from the payload.
            return listOf(
                canonicalSpaceId,
                if (canonicalOnly) null else string("spaceId"),
                expectedScope?.takeIf { it.scopeKind == LifeCapsuleScopeKind.PERSONAL }?.spaceId,
                accountId?.trim()?.takeIf(String::isNotEmpty)?.let(::personalLifeCapsuleScopeId)
            ).firstNotNullOfOrNull { it } ?: "canonical-life-capsule"
        }

        /**
         * Canonical mode requires a strict ISO date string. Lenient mode only requires the field.
         */
        private fun SimpleJsonObject.canonicalProductDate(canonicalOnly: Boolean): String =
            if (canonicalOnly) {
                canonicalLifeScreenDateOrNull(requiredStringValue("productDate"))
                    ?: throw IllegalArgumentException("Canonical Life Capsule day has an invalid productDate.")
            } else {
                requiredString("productDate")
            }

        private fun parseCanonicalLifeCapsuleSettings(
            settings: SimpleJsonObject?,
            spaceId: String,
            accountId: String?,
            canonicalOnly: Boolean
        ): LifeCapsuleSettings {
            // Outside canonical mode, settings are lenient: a missing account object or field
            // falls back to enabled, 20 and 24, and hours are clamped instead of rejected. An end
            // of 0 clamps to 1 and becomes endHour 0. A start later than the end is not rejected
            // here.
            if (!canonicalOnly) {
                val account = settings?.obj("account")
                return LifeCapsuleSettings(
                    spaceId = spaceId,
                    accountId = accountId?.trim().orEmpty(),
                    enabled = account?.boolean_("setlogNotificationEnabled", true) ?: true,
                    startHour = account?.long_("setlogNotificationStartHour", 20L)
                        ?.toInt()
                        ?.coerceIn(0, 23)
                        ?: 20,
                    endHour = account?.long_("setlogNotificationEndHour", 24L)
                        ?.toInt()
                        ?.coerceIn(1, 24)
                        ?.minus(1)
                        ?.coerceIn(0, 23)
                        ?: 23
                )
            }
            // Canonical settings require the account object and every field. No defaults are
            // applied.
            val account = requireNotNull(settings?.obj("account")) {
                "Canonical Life Capsule settings must contain account."
            }
            val enabled = account.requiredBoolean("setlogNotificationEnabled")
            val start = account.requiredInt("setlogNotificationStartHour")
            val endExclusive = account.requiredInt("setlogNotificationEndHour")
            require(start in 0..23) { "Canonical Life Capsule settings start hour is invalid." }
            require(endExclusive in 1..24) { "Canonical Life Capsule settings end hour is invalid." }
            // The window is stored as an inclusive end hour, so it must hold at least one hour:
            // start 20 with end 24 becomes startHour 20, endHour 23, while start 23 with end 23 is
            // rejected.
            require(start < endExclusive) { "Canonical Life Capsule settings window must be non-empty." }
            return LifeCapsuleSettings(
                spaceId = spaceId,
                accountId = accountId?.trim().orEmpty(),
                enabled = enabled,
                startHour = start,
                endHour = endExclusive - 1
            )
        }

        private fun SimpleJsonObject.parseCanonicalSetlogClips(
            spaceId: String,
            accountId: String?,
            canonicalOnly: Boolean,
            expectedScope: LifeCapsuleRequestScope? = null
        ): List<LifeCapsuleClip> {
            // Canonical mode validates slots against the requested scope. Otherwise a plain object
            // list is read.
            val slots = if (canonicalOnly) requiredCanonicalSetlogSlots(expectedScope) else objectList("slots")
            // The product date is validated and passed on only in canonical mode. Lenient clips
            // get null.
            val canonicalProductDate = if (canonicalOnly) canonicalProductDate(canonicalOnly) else null
            return slots.flatMap { slot ->
                val hour = slot.long_("hour", -1L).toInt().takeIf { it in 0..23 }
                listOfNotNull(
                    hour?.let {
                        slot.obj("self")?.parseCanonicalSetlogClip(
                            spaceId = spaceId,
                            accountId = accountId,
                            hour = hour,
                            owner = "self",
                            canonicalProductDate = canonicalProductDate,
                            canonicalOnly = canonicalOnly
                        )
                    },
                    hour?.let {
                        slot.obj("partner")?.parseCanonicalSetlogClip(
                            spaceId = spaceId,
                            accountId = accountId,
                            hour = hour,
                            owner = "partner",
                            canonicalProductDate = canonicalProductDate,
                            canonicalOnly = canonicalOnly
                        )
                    }
                )
            }
        }
    }
}
