package com.pelvania.mobile.records

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * Parsers here turn Setlog and Life Screen JSON into clips and days, where canonicalOnly swaps
 * lenient defaults for strict checks that throw.
 */
class LifeFeaturesTransportRepository {

    companion object {
        private fun requiredCanonicalSetlogSlots(
            day: SimpleJsonObject,
            expectedScope: LifeCapsuleRequestScope? = null,
        ): List<SimpleJsonObject> = requiredCanonicalSetlogSlots(requiredCanonicalObjectList(day, "slots"), expectedScope)

        /**
         * Returns the same list unchanged after validation and throws IllegalStateException at the
         * first rule a slot breaks.
         */
        private fun requiredCanonicalSetlogSlots(
            slots: List<SimpleJsonObject>,
            expectedScope: LifeCapsuleRequestScope?,
        ): List<SimpleJsonObject> {
            check(slots.size == 24) { "Canonical Life Screen day must contain exactly 24 slots." }
            val hours = slots.map { slot -> slot.requiredInt("hour") }
            // Together with the size check above, this proves each hour 0 through 23 appears
            // exactly once, because a repeated hour would shrink the set below 24.
            check(hours.toSet() == (0..23).toSet()) {
                "Canonical Life Screen day must contain exactly one slot for each hour."
            }
            slots.forEach { slot ->
                check(
                    slot.requiredStringValue("state") in setOf("future", "current", "missing", "processing", "retained")
                ) { "Canonical Setlog slot state is invalid." }
                // Every key must be present even when its value is null, because the later isNull
                // checks tell an explicit null apart from a missing key.
                check(slot.has("selfMissingCaption") && slot.has("partnerMissingCaption") &&
                    slot.has("relationship") && slot.has("self") && slot.has("partner")
                ) { "Canonical Setlog slot is incomplete." }
                val relationship = checkNotNull(slot.obj("relationship")) {
                    "Canonical Setlog slot relationship is invalid."
                }
                val mode = relationship.requiredStringValue("mode")
                check(mode == "single" || mode == "dual") { "Canonical Setlog slot relationship mode is invalid." }
                val segmentId = optionalCanonicalIdentifier(relationship, "segmentId", "Canonical relationship Setlog slot segmentId")
                check(relationship.requiredStringValue("segmentState") in setOf("active", "personal")) {
                    "Canonical Setlog slot relationship state is invalid."
                }
                // The requested scope decides which relationship modes and segments a slot may carry.
                when (expectedScope?.scopeKind) {
                    LifeCapsuleScopeKind.RELATIONSHIP -> {
                        if (mode == "dual") {
                            check(relationship.requiredStringValue("segmentState") == "active") {
                                "Canonical relationship Setlog slot must use an active segment."
                            }
                            // A missing segmentId is accepted; otherwise it must equal the scope's
                            // trimmed spaceId, so a scope id of " abc " matches "abc".
                            check(segmentId == null || segmentId == expectedScope.spaceId.trim()) {
                                "Canonical relationship Setlog slot segmentId does not match the requested scope."
                            }
                        } else {
                            check(relationship.requiredStringValue("segmentState") == "personal") {
                                "Canonical personal boundary Setlog slot must use a personal segment."
                            }
                            check(segmentId == null) {
                                "Canonical personal boundary Setlog slot must not carry a relationship segment."
                            }
                            check(slot.isNull("partner")) {
                                "Canonical personal boundary Setlog slot must not contain a partner item."
                            }
                        }
                    }
                    LifeCapsuleScopeKind.PERSONAL -> {
                        check(mode == "single") { "Canonical personal Setlog slot must use single relationship mode." }
                        check(relationship.requiredStringValue("segmentState") == "personal") {
                            "Canonical personal Setlog slot must use a personal segment."
                        }
                        check(slot.isNull("partner")) {
                            "Canonical personal Setlog slot must not contain a partner item."
                        }
                    }
                    else -> Unit
                }
                // This applies to single mode in every scope, and the key itself was already
                // required above.
                if (mode == "single") {
                    check(slot.isNull("partnerMissingCaption")) {
                        "Canonical single-member Setlog slot must omit partner missing caption."
                    }
                }
                // A self item must be an object or an explicit null, so a string or number here
                // fails.
                check(slot.isNull("self") || slot.obj("self") != null) {
                    "Canonical Setlog self item must be an object or null."
                }
                check(slot.isNull("partner") || slot.obj("partner") != null) {
                    "Canonical Setlog partner item must be an object or null."
                }
            }
            return slots
        }

        private fun parseCanonicalSetlogClip(
            item: SimpleJsonObject,
            spaceId: String,
            accountId: String?,
            fallbackHour: Int,
            fallbackRole: String,
            expectedProductDate: String? = null,
            canonicalOnly: Boolean = false,
            expectedSlotHour: Int? = fallbackHour,
            expectedSlotRole: String? = fallbackRole,
        ): LifeCapsuleClip {
            val productDate = if (canonicalOnly) item.requiredStringValue("productDate") else item.requiredString("productDate")
            // In lenient mode a missing hour uses fallbackHour and an out-of-range value is
            // clamped, so 27 becomes 23 and -3 becomes 0.
            val hour = if (canonicalOnly) item.requiredInt("hour") else item.long("hour", fallbackHour.toLong()).toInt().coerceIn(0, 23)
            val role = if (canonicalOnly) item.requiredStringValue("role") else item.string("role") ?: fallbackRole
            // Lenient items without a duration default to 2000 ms, the only value canonical items
            // accept.
            val durationMs = if (canonicalOnly) item.requiredInt("durationMs") else item.long("durationMs", 2_000L).toInt()
            val caption = if (canonicalOnly) item.requiredStringValue("caption") else item.string("caption").orEmpty()
            val media = item.obj("media")
            // An item without a media object always ends in the exception below, even in lenient
            // mode.
            if (media != null) {
                val mediaId = if (canonicalOnly) media.requiredStringValue("mediaId") else media.requiredString("mediaId")
                val itemId = if (canonicalOnly) item.requiredStringValue("itemId") else item.requiredString("itemId")
                if (canonicalOnly) {
                    requireCanonicalIdentifier(mediaId, "Canonical Setlog mediaId")
                    requireCanonicalIdentifier(itemId, "Canonical Setlog itemId")
                    checkNotNull(canonicalLifeScreenDateOrNull(productDate)) {
                        "Canonical Setlog item productDate is invalid."
                    }
                    // A null expectedProductDate skips this check, which happens when the response
                    // has no productDate.
                    check(expectedProductDate == null || productDate == expectedProductDate) {
                        "Canonical Setlog item productDate does not match its day."
                    }
                    check(hour in 0..23) { "Canonical Setlog item hour is invalid." }
                    check(expectedSlotHour == null || hour == expectedSlotHour) {
                        "Canonical Setlog item hour does not match its slot."
                    }
                    check(role in setOf("self", "partner")) { "Canonical Setlog item role is invalid." }
                    check(expectedSlotRole == null || role == expectedSlotRole) {
                        "Canonical Setlog item role does not match its slot."
                    }
                    check(durationMs == 2_000) { "Canonical Setlog item duration must be 2000ms." }
                    // The label must be the zero-padded hour, so hour 7 requires "07:00" and hour
                    // 15 requires "15:00".
                    check(item.requiredStringValue("systemLabel") == "${hour.toString().padStart(2, '0')}:00") {
                        "Canonical Setlog item systemLabel does not match its hour."
                    }
                    check(item.isString("caption")) { "Canonical Setlog item caption must be a string." }
                    check(media.requiredStringValue("kind") == "video") {
                        "Canonical Setlog item media kind must be video."
                    }
                }
                // A "self" clip takes the trimmed account id, or "self" when it is null or blank;
                // every other role maps to "partner".
                val mappedMemberId = if (role == "self") accountId?.trim().orEmpty().ifEmpty { "self" } else "partner"
                return LifeCapsuleClip(
                    id = itemId,
                    spaceId = spaceId,
                    memberId = mappedMemberId,
                    productDate = productDate,
                    hour = hour,
                    mediaPath = mediaId,
                    caption = caption,
                    landscape = true,
                    durationMs = durationMs,
                    state = "canonical",
                    canonicalState = "confirmed",
                    createdAt = productDate,
                    syncedAt = productDate,
                    confirmedAt = productDate,
                )
            }
            throw IllegalStateException("Canonical Setlog item missing media.mediaId.")
        }

        /**
         * A response carrying an item is parsed as a Setlog clip; otherwise it is read as a bare
         * submission, which canonicalOnly rejects.
         */
        private fun parseCanonicalLifeCapsuleSubmission(
            response: SimpleJsonObject,
            mediaKey: String?,
            expectedScope: LifeCapsuleRequestScope?,
            accountId: String?,
            fallbackHour: Int,
            canonicalOnly: Boolean = false,
        ): LifeCapsuleClip {
            val item = response.obj("item")
            if (item != null) {
                // Because expectedSlotHour and expectedSlotRole are not passed, they default to
                // fallbackHour and "self", so in canonicalOnly mode the item's hour must equal
                // fallbackHour and its role must be "self".
                return parseCanonicalSetlogClip(
                    item = item,
                    spaceId = expectedScope?.spaceId ?: canonicalLifeCapsuleSpaceId(response, accountId, false),
                    accountId = accountId,
                    fallbackHour = fallbackHour,
                    fallbackRole = "self",
                    expectedProductDate = response.string("productDate"),
                    canonicalOnly = canonicalOnly,
                )
            }
            // Without an item, only the lenient path can continue, which reads the
            // submission-level fields below.
            require(!canonicalOnly) { "Canonical 同拍 submission must contain item." }

            val productDate = response.requiredString("productDate")
            // A slotKey such as "09:00" gives 9, while a non-numeric or out-of-range prefix such
            // as "25:00" falls back to fallbackHour.
            val hour = response.requiredString("slotKey").substringBefore(':').toIntOrNull()?.takeIf { it in 0..23 }
                ?: fallbackHour
            val state = response.requiredString("state")
            // Space id falls back from the request scope, to the account's personal scope, to a
            // fixed id.
            val spaceId = expectedScope?.spaceId
                ?: accountId?.trim()?.takeIf { it.isNotEmpty() }?.personalLifeCapsuleScopeId()
                ?: "canonical-life-capsule"
            return LifeCapsuleClip(
                id = response.requiredString("submissionId"),
                spaceId = spaceId,
                memberId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: "self",
                productDate = productDate,
                hour = hour,
                mediaPath = mediaKey,
                durationMs = 2000,
                state = "canonical",
                canonicalState = state,
                createdAt = response.string("capturedAt") ?: productDate,
                syncedAt = response.string("confirmedAt") ?: response.string("capturedAt") ?: productDate,
                confirmedAt = response.string("confirmedAt"),
            )
        }

        private fun parseCanonicalLifeScreenToday(
            day: SimpleJsonObject,
            expectedScope: LifeCapsuleRequestScope?,
            accountId: String?,
            mediaReadUrlFactory: (String) -> String?,
            canonicalOnly: Boolean,
        ): LifeScreenToday {
            val productDate = canonicalProductDate(day, canonicalOnly)
            val slots = if (canonicalOnly) requiredCanonicalSetlogSlots(day, expectedScope) else day.objectList("slots")
            // In canonicalOnly mode this repeats the slot validator's check, and lenient days may
            // have any slot count.
            check(slots.size == 24 || !canonicalOnly) { "Canonical Life Screen day must contain exactly 24 slots." }
            // Canonical days must name exactly this timezone string.
            check(!canonicalOnly || day.requiredStringValue("timezone") == "Asia/Shanghai") {
                "Canonical Life Screen day timezone is invalid."
            }
            val spaceId = canonicalLifeCapsuleSpaceId(day, accountId, canonicalOnly, expectedScope)
            if (canonicalOnly) {
                parseCanonicalSetlogClips(day, spaceId, accountId, canonicalOnly, expectedScope)
            }
            // A productDate D always gives the moment id "life-capsule-day-D", so one day maps to
            // one moment.
            val momentId = "life-capsule-day-$productDate"
            // The key is required in both modes, but an explicit null is allowed and leaves
            // promptSnapshotAvailable false.
            require(day.has("promptSnapshot")) { "Canonical Life Screen day missing promptSnapshot." }
            val promptSnapshot = if (!day.isNull("promptSnapshot")) {
                day.obj("promptSnapshot")?.let { snapshot -> parseCanonicalLifeScreenPromptSnapshot(snapshot, productDate) }
                    ?: throw IllegalArgumentException("Canonical promptSnapshot must be an object or null.")
            } else {
                null
            }
            val moment = day.obj("moment")
            val momentMembers = when {
                canonicalOnly -> {
                    check(moment != null) { "Canonical Life Screen day missing moment payload." }
                    requiredCanonicalObjectList(checkNotNull(moment), "members")
                }
                else -> moment?.objectList("members") ?: emptyList()
            }
            if (canonicalOnly) {
                check(momentMembers.size in 1..2) {
                    "Canonical Life Screen day must contain one or two members."
                }
                // Roles must be distinct because a repeated role shrinks the set below the list
                // size, so a day cannot hold two "self" members.
                check(momentMembers.map { it.requiredStringValue("memberRole") }.toSet().size == momentMembers.size) {
                    "Canonical Life Screen day must contain at most one member for each role."
                }
            }
            val photos = mutableListOf<LifeScreenPhoto>()
            val voices = mutableListOf<LifeScreenVoicePostcard>()

            momentMembers.forEach { member ->
                val role = if (canonicalOnly) member.requiredStringValue("memberRole") else member.string("memberRole") ?: "self"
                if (canonicalOnly) {
                    check(role == "self" || role == "partner") { "Canonical Moment member role is invalid." }
                    val memberPhotos = requiredCanonicalObjectList(member, "photos")
                    // Exactly three photos with positions photo_1 to photo_3, each appearing once.
                    check(memberPhotos.size == 3) {
                        "Canonical Moment member must contain exactly three photo slots."
                    }
                    check(memberPhotos.map { photo -> photo.requiredStringValue("position") }.toSet() ==
                        setOf("photo_1", "photo_2", "photo_3")
                    ) { "Canonical Moment member photo positions are invalid." }
                    check(member.has("voice")) { "Canonical Moment member is missing voice slot." }
                    // The voice slot must be an object, not null.
                    check(member.obj("voice") != null) { "Canonical Moment member voice slot must be an object." }
                }
                val owner = when (role) {
                    "self" -> accountId?.trim().orEmpty().ifEmpty { "self" }
                    else -> "partner"
                }

                val memberPhotos = if (canonicalOnly) requiredCanonicalObjectList(member, "photos") else member.objectList("photos")
                // Items whose parser returns null are skipped rather than added.
                memberPhotos.forEach { photo ->
                    parseCanonicalMomentMediaItem(
                        item = photo,
                        idPrefix = "photo_",
                        momentId = momentId,
                        spaceId = spaceId,
                        productDate = productDate,
                        ownerMemberId = owner,
                        ownerRole = role,
                        mediaReadUrlFactory = mediaReadUrlFactory,
                        canonicalOnly = canonicalOnly,
                    )?.let(photos::add)
                }
                parseCanonicalMomentVoiceItem(
                    item = member.obj("voice"),
                    momentId = momentId,
                    spaceId = spaceId,
                    productDate = productDate,
                    ownerMemberId = owner,
                    ownerRole = role,
                    mediaReadUrlFactory = mediaReadUrlFactory,
                    canonicalOnly = canonicalOnly,
                )?.let(voices::add)
            }

            // Prompt order comes from the snapshot when it maps to all three prompt types.
            val activePromptOrder = promptSnapshot
                ?.prompts
                ?.mapNotNull { prompt -> prompt.position?.lifeScreenPromptTypeFromCanonicalPosition() }
                ?.takeIf { it.size == 3 }
                ?: LifeScreenPromptSpec.ordered.map { prompt -> prompt.wireValue }

            // Status is always "ready", and the single voicePostcard is the first parsed voice or
            // null when there is none.
            return LifeScreenToday(
                momentId = momentId,
                spaceId = spaceId,
                productDate = productDate,
                status = "ready",
                promptOrder = activePromptOrder,
                photos = photos,
                voicePostcards = voices,
                promptSnapshot = promptSnapshot,
                promptSnapshotAvailable = promptSnapshot != null,
                voicePostcard = voices.firstOrNull(),
            )
        }
    }
}
