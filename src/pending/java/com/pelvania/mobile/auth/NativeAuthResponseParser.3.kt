package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant

class NativeAuthResponseParser {
    // The raw JSON is a top-level array, so it is wrapped in an object to be read as a field.
    fun parseSpaceMemberList(rawJson: String): List<NativeAuthSpaceMember> =
        SimpleJsonObject.parse("""{"members":$rawJson}""").objectList("members").map(::readAuthSpaceMember)

    fun parseRelationshipInvitationActionResponse(
        rawJson: String,
    ): NativeRelationshipInvitationActionResponse {
        val root = SimpleJsonObject.parse(rawJson)
        // invitation is required, while idempotency is optional and becomes null when absent.
        // schemaVersion is read without validation.
        val invitationJson = root.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationActionResponse(
            schemaVersion = root.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            idempotency = root.obj("idempotency")?.let(::readIdempotencyReplay),
        )
    }

    fun parseRelationshipUnpairResponse(rawJson: String): NativeRelationshipUnpairResponse {
        val root = SimpleJsonObject.parse(rawJson)
        require(root.has("schemaVersion")) { "schemaVersion is required" }
        require(root.has("relationshipLifecycleContext")) { "relationshipLifecycleContext is required" }
        require(root.has("idempotency")) { "idempotency is required" }
        // The has() checks above name a missing field on its own. This exact-set comparison then
        // rejects any extra field, so one response can't both miss and add keys.
        require(
            root.keys() == setOf(
                "schemaVersion",
                "relationshipLifecycleContext",
                "idempotency",
            ),
        ) { "relationship unpair response contains unexpected fields" }
        val schemaVersion = requireString(root, "schemaVersion")
        // Only the relationship-unpair.v1 schema is accepted; other versions fail instead of being
        // parsed loosely.
        require(schemaVersion == "relationship-unpair.v1") {
            "Unsupported relationship unpair schemaVersion: $schemaVersion"
        }
        val lifecycleJson = root.obj("relationshipLifecycleContext")
            ?: throw IllegalArgumentException("relationshipLifecycleContext is required")
        require(
            lifecycleJson.keys() == setOf(
                "relationId",
                "relationshipPairKey",
                "scopeType",
                "participantAccountIds",
                "endedByAccountId",
                "endedAt",
            ),
        ) { "relationshipLifecycleContext contains unexpected fields" }
        val idempotencyJson = root.obj("idempotency") ?: throw IllegalArgumentException("idempotency is required")
        require(idempotencyJson.keys() == setOf("key", "replayed")) {
            "relationship unpair idempotency contains unexpected fields"
        }
        val relationshipLifecycleContext = NativeRelationshipLifecycleContext(
            relationId = requireString(lifecycleJson, "relationId"),
            relationshipPairKey = requireString(lifecycleJson, "relationshipPairKey"),
            scopeType = requireString(lifecycleJson, "scopeType").also {
                // Only the RELATION scope is accepted.
                require(it == "RELATION") { "Unsupported relationship lifecycle scopeType: $it" }
            },
            participantAccountIds = lifecycleJson.requiredStringList("participantAccountIds")
                .map(String::trim)
                .also { participantAccountIds ->
                    require(
                        participantAccountIds.size == 2 &&
                            participantAccountIds.none(String::isEmpty) &&
                            participantAccountIds.distinct().size == 2,
                    ) { "relationshipLifecycleContext.participantAccountIds must be exactly two distinct accounts" }
                },
            endedByAccountId = requireString(lifecycleJson, "endedByAccountId"),
            endedAt = requireString(lifecycleJson, "endedAt").also { endedAt ->
                runCatching { Instant.parse(endedAt) }
                    .getOrElse { throw IllegalArgumentException("endedAt must be an ISO-8601 instant") }
            },
        )
        return NativeRelationshipUnpairResponse(
            schemaVersion = schemaVersion,
            relationshipLifecycleContext = relationshipLifecycleContext,
            idempotency = NativeIdempotencyReplay(
                key = requireString(idempotencyJson, "key"),
                replayed = idempotencyJson.strictBoolean("replayed")
                    ?: throw IllegalArgumentException("replayed must be a boolean"),
            ),
        )
    }

    fun parseCurrentSpace(rawJson: String): NativeAuthSpace =
        readAuthSpace(SimpleJsonObject.parse(rawJson))

    fun parsePetDiaryCalendar(rawJson: String): NativePetDiaryCalendar {
        val root = SimpleJsonObject.parse(rawJson)
        // required equals allowed, so the key set must match exactly: nothing missing, nothing
        // extra.
        requirePetDiaryKeys(
            root,
            required = setOf("month", "timezone", "weekStartsOn", "days"),
            allowed = setOf("month", "timezone", "weekStartsOn", "days"),
            label = "PetDiaryCalendar",
        )
        val month = requirePetDiaryMonth(root.requiredString("month"))
        val days = requiredPetDiaryObjectList(root, "days")
            .map(::readPetDiaryDayState)
        // Each calendar date may appear only once; a duplicate date rejects the whole calendar.
        require(days.map(NativePetDiaryDayState::diaryProductDate).distinct().size == days.size) {
            "PetDiaryCalendar.days must contain unique dates"
        }
        // This is a string prefix check against the validated month. For month M, every day must
        // start with "M-".
        require(days.all { it.diaryProductDate.startsWith("$month-") }) {
            "PetDiaryCalendar.days must belong to the response month"
        }
        // timezone and weekStartsOn accept a single fixed value each. Any other value rejects the
        // response rather than being converted.
        val timezone = root.requiredString("timezone").also {
            require(it == "Asia/Shanghai") { "PetDiaryCalendar.timezone must be Asia/Shanghai" }
        }
        val weekStartsOn = root.requiredString("weekStartsOn").also {
            require(it == "sunday") { "PetDiaryCalendar.weekStartsOn must be sunday" }
        }
        return NativePetDiaryCalendar(month = month, timezone = timezone, weekStartsOn = weekStartsOn, days = days)
    }

    fun parsePetDiaryDay(rawJson: String): NativePetDiaryDay {
        val root = SimpleJsonObject.parse(rawJson)
        requirePetDiaryKeys(
            root,
            required = setOf("diaryProductDate", "items"),
            allowed = setOf("diaryProductDate", "items"),
            label = "PetDiaryDay",
        )
        val diaryProductDate = requirePetDiaryDate(root.requiredString("diaryProductDate"))
        val items = requiredPetDiaryObjectList(root, "items")
            .map { readPetDiaryCard(it) }
        // Besides the size cap, the checks below require unique diary ids, at most one card per
        // kind, a fixed order and the response's own date.
        require(items.size <= 2) {
            "PetDiaryDay.items must contain at most one relationship card and one private card"
        }
        require(items.map(NativePetDiaryCard::diaryId).distinct().size == items.size) {
            "PetDiaryDay.items must contain unique diary ids"
        }
        require(items.count { it.petKind == "relationship" } <= 1) {
            "PetDiaryDay.items must contain at most one relationship card"
        }
        require(items.count { it.petKind == "private" } <= 1) {
            "PetDiaryDay.items must contain at most one private card"
        }
        // Once a private card appears, every later card must also be private. So [relationship,
        // private] passes and [private, relationship] fails, and together with the counts above
        // this allows at most one card of each kind.
        require(items.zipWithNext().all { (current, next) ->
            current.petKind != "private" || next.petKind == "private"
        }) { "PetDiaryDay.items must order relationship before private" }
        require(items.all { it.diaryProductDate == diaryProductDate }) {
            "PetDiaryDay item date must match the response date"
        }
        return NativePetDiaryDay(diaryProductDate = diaryProductDate, items = items)
    }

    fun parsePetDiaryDetail(rawJson: String): NativePetDiaryDetail {
        val root = SimpleJsonObject.parse(rawJson)
        requirePetDiaryKeys(
            root,
            required = setOf(
                "diaryId",
                "petId",
                "petKind",
                "author",
                "diaryProductDate",
                "weekday",
                "title",
                "sections",
                "hasUnread",
            ),
            allowed = setOf(
                "diaryId",
                "petId",
                "petKind",
                "author",
                "diaryProductDate",
                "weekday",
                "title",
                "sections",
                "hasUnread",
            ),
            label = "PetDiaryDetail",
        )
        // The detail root is read as a card for the shared fields. weekday and sections are read
        // separately below, and weekday must match the card's date.
        val card = readPetDiaryCard(root, false)
        val sections = requiredPetDiaryObjectList(root, "sections")
            .map(::readPetDiarySection)
        // Both zero and more than two sections are rejected. Which sections are allowed then
        // depends on the card's petKind.
        require(sections.size in 1..2) { "PetDiaryDetail.sections must contain one or two sections" }
        requirePetDiarySectionVisibility(card.petKind, sections)
        return NativePetDiaryDetail(
            diaryId = card.diaryId,
            petId = card.petId,
            petKind = card.petKind,
            author = card.author,
            diaryProductDate = card.diaryProductDate,
            weekday = requirePetDiaryWeekdayForDate(root.requiredString("weekday"), card.diaryProductDate),
            title = card.title,
            sections = sections,
            hasUnread = card.hasUnread,
        )
    }

    fun parsePetDiaryReadResponse(rawJson: String): NativePetDiaryReadResponse {
        val root = SimpleJsonObject.parse(rawJson)
        requirePetDiaryKeys(
            root,
            required = setOf("diaryId", "read"),
            allowed = setOf("diaryId", "read"),
            label = "PetDiaryReadResponse",
        )
        val diaryId = requirePetDiaryIdentifier(root.requiredString("diaryId"), field = "diaryId")
        val read = root.requiredBoolean("read")
        // The server must confirm the read. A false value fails parsing instead of being returned.
        require(read) { "PetDiaryReadResponse.read must be true" }
        return NativePetDiaryReadResponse(diaryId = diaryId, read = read)
    }

    fun parsePetDiaryDeleteForMeResponse(rawJson: String): NativePetDiaryDeleteForMeResponse {
        val root = SimpleJsonObject.parse(rawJson)
        requirePetDiaryKeys(
            root,
            required = setOf("diaryId", "deletedForMe"),
            allowed = setOf("diaryId", "deletedForMe"),
            label = "PetDiaryDeleteForMeResponse",
        )
        val diaryId = requirePetDiaryIdentifier(root.requiredString("diaryId"), field = "diaryId")
        val deletedForMe = root.requiredBoolean("deletedForMe")
        // A false deletedForMe fails parsing in the same way as read above.
        require(deletedForMe) { "PetDiaryDeleteForMeResponse.deletedForMe must be true" }
        return NativePetDiaryDeleteForMeResponse(diaryId = diaryId, deletedForMe = deletedForMe)
    }

    fun parsePetDiaryFeedback(rawJson: String): NativePetDiaryFeedback {
        val root = SimpleJsonObject.parse(rawJson)
        requirePetDiaryKeys(
            root,
            required = setOf("diaryId", "feedbackType", "targetModules", "revision", "updatedAt"),
            allowed = setOf("diaryId", "feedbackType", "targetModules", "revision", "updatedAt"),
            label = "PetDiaryFeedback",
        )
        val targetModules = requiredPetDiaryStringList(root, "targetModules")
        // An empty list is allowed. Otherwise there can be at most four entries, with no
        // duplicates, each from PET_DIARY_FEEDBACK_TARGET_MODULES.
        require(
            targetModules.size <= 4 &&
                targetModules.distinct().size == targetModules.size,
        ) {
            "PetDiaryFeedback.targetModules must contain at most four unique values"
        }
        require(targetModules.all(PET_DIARY_FEEDBACK_TARGET_MODULES::contains)) {
            "PetDiaryFeedback.targetModules contains an unsupported module"
        }
        val feedbackType = root.requiredString("feedbackType")
        // Only the two feedback types are accepted; anything else fails parsing.
        require(feedbackType == "like" || feedbackType == "inaccurate") {
            "PetDiaryFeedback.feedbackType is unsupported"
        }
        // revision must be at least 1, so 0 and negative values are rejected.
        return NativePetDiaryFeedback(
            diaryId = requirePetDiaryIdentifier(root.requiredString("diaryId"), field = "diaryId"),
            feedbackType = feedbackType,
            targetModules = targetModules,
            revision = root.requiredInt("revision").also { require(it > 0) { "revision must be positive" } },
            updatedAt = requirePetDiaryInstant(root.requiredString("updatedAt"), field = "updatedAt"),
        )
    }

    fun parseAgentToolConfirmationProjection(rawJson: String): NativeAgentToolConfirmationProjection =
        readAgentToolConfirmationProjection(SimpleJsonObject.parse(rawJson))

    fun parseAgentToolConfirmationDecisionResponse(
        rawJson: String,
    ): NativeAgentToolConfirmationDecisionResponse {
        val root = SimpleJsonObject.parse(rawJson)
        val confirmationJson = root.obj("confirmation")
            ?: throw IllegalArgumentException("confirmation is required")
        // decisionReceipt and resolution are optional and stay null when absent. They are parsed
        // before the replayed check, so a malformed receipt fails first.
        val decisionReceipt = root.obj("decisionReceipt")?.let(::readAgentToolConfirmationDecisionReceipt)
        val resolution = root.obj("resolution")?.let(::readAgentToolConfirmationResolution)
        // replayed must be present even though its value is read later with boolean(). A missing
        // key is an error, not a default.
        if (!root.has("replayed")) {
            throw IllegalArgumentException("replayed is required")
        }
        return NativeAgentToolConfirmationDecisionResponse(
            confirmation = readAgentToolConfirmationProjection(confirmationJson),
            decisionReceipt = decisionReceipt,
            replayed = root.boolean("replayed"),
            resolution = resolution,
        )
    }

    /**
     * purpose defaults to "login" when absent. delivery is optional, so channel and provider are
     * both null without it.
     */
    private fun readChallenge(json: SimpleJsonObject): NativeOtpChallenge {
        val delivery = json.obj("delivery")
        return NativeOtpChallenge(
            challengeId = requireString(json, "challengeId"),
            purpose = json.string("purpose") ?: "login",
            phoneNumberMasked = requireString(json, "phoneNumberMasked"),
            expiresAt = requireString(json, "expiresAt"),
            delivery = delivery?.string("channel"),
            provider = delivery?.string("provider"),
            debugOtpCode = json.string("debugOtpCode"),
        )
    }

}
