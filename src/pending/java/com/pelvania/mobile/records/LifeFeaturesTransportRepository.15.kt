package com.pelvania.mobile.records

import com.pelvania.mobile.json.SimpleJsonObject

class LifeFeaturesTransportRepository {
    companion object {
        /**
         * Validates the canonical prompt snapshot for one Life Screen day and throws
         * IllegalStateException from error() on the first rule that fails.
         */
        private fun parseCanonicalLifeScreenPromptSnapshot(
            snapshot: SimpleJsonObject,
            productDate: String,
        ): LifeScreenPromptSnapshot {
            // The snapshot's own date must equal the requested day before any other field is read,
            // so a snapshot for another day is rejected outright.
            val droppedPromptDate = snapshot.requiredStringValue("productDate")
            if (droppedPromptDate != productDate) {
                error("Canonical prompt snapshot date does not match the Life Screen day.")
            }
            val dayKey = requireCanonicalIdentifier(
                snapshot.requiredStringValue("snapshotId"),
                "Canonical prompt snapshotId",
            )
            val capsuleDate = requireCanonicalIdentifier(
                snapshot.requiredStringValue("version"),
                "Canonical prompt snapshot version",
            )
            val photos = requiredCanonicalObjectList(snapshot, "prompts").map { prompt ->
                val canonicalText = prompt.requiredStringValue("text")
                // String.length counts UTF-16 code units, so 1..200 rejects empty text and
                // anything over 200 units, e.g. 201 characters.
                if (canonicalText.length !in 1..200) {
                    error("Canonical prompt text length is invalid.")
                }
                LifeScreenPrompt(
                    position = prompt.requiredStringValue("position"),
                    text = canonicalText,
                )
            }
            val uploadSource = setOf("photo_1", "photo_2", "photo_3")
            // The size check and the set check together require exactly one prompt per position.
            // For example, [photo_1, photo_1, photo_2] fails because its set has only two entries,
            // and four prompts covering all three positions fail on size.
            if (photos.size != uploadSource.size || photos.map(LifeScreenPrompt::position).toSet() != uploadSource) {
                error("Canonical prompt snapshot must contain exactly one prompt for each photo position.")
            }
            // productDate here is the snapshot's value, which the first check proved equal to the
            // argument.
            return LifeScreenPromptSnapshot(
                snapshotId = dayKey,
                productDate = droppedPromptDate,
                version = capsuleDate,
                prompts = photos,
            )
        }

        /**
         * In canonicalOnly mode every malformed field throws. Otherwise missing pieces drop the
         * item as null. Either way a non-retained state or a position with no prompt type yields
         * null, not an error.
         */
        private fun parseCanonicalMomentMediaItem(
            item: SimpleJsonObject,
            expectedPositionPrefix: String,
            dayId: String,
            spaceId: String,
            productDate: String,
            ownerAccountId: String,
            expectedRole: String,
            mediaReadUrlFactory: ((String) -> String?)?,
            canonicalOnly: Boolean,
        ): LifeScreenPhoto? {
            val position: String
            val itemId: String?
            if (canonicalOnly) {
                position = item.requiredStringValue("position")
                // require throws IllegalArgumentException while the checks below use error() and
                // throw IllegalStateException, so callers must handle both.
                require(position.startsWith(expectedPositionPrefix)) { "Canonical Moment photo position is invalid." }
                itemId = requireCanonicalIdentifier(item.requiredStringValue("itemId"), "Canonical Moment itemId")
                // The date must come back unchanged from canonicalLifeScreenDateOrNull, so a null
                // result or any reformatted value rejects it.
                if (canonicalLifeScreenDateOrNull(productDate) != productDate) {
                    error("Canonical Moment photo date is invalid.")
                }
                if (position !in setOf("photo_1", "photo_2", "photo_3")) {
                    error("Canonical Moment photo position is invalid.")
                }
                if (item.requiredStringValue("productDate") != productDate) {
                    error("Canonical Moment photo date does not match the Life Screen day.")
                }
                if (item.requiredStringValue("role") != expectedRole) {
                    error("Canonical Moment photo role does not match its member.")
                }
                if (item.requiredStringValue("state") !in setOf("retained", "missing")) {
                    error("Canonical Moment photo state is invalid.")
                }
            } else {
                position = item.requiredString("position")
                require(position.startsWith(expectedPositionPrefix)) { "Canonical Moment photo position is invalid." }
                itemId = null
            }
            // In canonical mode state is already limited to "retained" or "missing", and "missing"
            // ends here as null. In lenient mode an absent state also returns null.
            val dotDate = if (canonicalOnly) item.requiredStringValue("state") else item.string("state")
            if (dotDate != "retained") {
                return null
            }
            // Positions with no prompt type mapping drop the item instead of failing, in both
            // modes.
            val canonicalTimeZone = canonicalMomentPositionToPromptType(position) ?: return null
            // A retained canonical item without media is an error, while the lenient path just
            // skips it.
            val intermediate = (if (canonicalOnly) {
                item.obj("media") ?: error("Retained Canonical Moment photo is missing media.")
            } else {
                item.obj("media") ?: return null
            })
            if (canonicalOnly && intermediate.requiredStringValue("kind") != "image") {
                error("Canonical Moment photo media kind is invalid.")
            }
            val initialDraft = (if (canonicalOnly) {
                requireCanonicalIdentifier(intermediate.requiredStringValue("mediaId"), "Canonical Moment mediaId")
            } else {
                intermediate.string("mediaId") ?: return null
            })
            // Canonical items carry no timestamps here, so createdAt and updatedAt both take the
            // day's date. The id is the validated itemId when one was read.
            return LifeScreenPhoto(
                id = itemId ?: item.requiredString("itemId"),
                dayId = dayId,
                spaceId = spaceId,
                capsuleDate = productDate,
                ownerAccountId = ownerAccountId,
                promptType = canonicalTimeZone,
                uploadSource = "canonical",
                mediaKey = initialDraft,
                status = "retained",
                createdAt = productDate,
                updatedAt = productDate,
                signedUrl = mediaReadUrlFactory?.invoke(initialDraft),
            )
        }

        /**
         * A null item means the member sent no voice, and the result is null rather than an error.
         */
        private fun parseCanonicalMomentVoiceItem(
            item: SimpleJsonObject?,
            dayId: String,
            spaceId: String,
            productDate: String,
            ownerAccountId: String,
            expectedRole: String,
            mediaReadUrlFactory: ((String) -> String?)?,
            canonicalOnly: Boolean,
        ): LifeScreenVoicePostcard? {
            val intermediate = item ?: return null
            // In canonical mode the itemId is validated before the date, position and role checks,
            // so an invalid id is reported first.
            val canonicalVoiceId = if (canonicalOnly) {
                requireCanonicalIdentifier(intermediate.requiredStringValue("itemId"), "Canonical Moment itemId")
            } else {
                null
            }
            if (canonicalOnly) {
                if (canonicalLifeScreenDateOrNull(productDate) != productDate) {
                    error("Canonical Moment voice date is invalid.")
                }
                if (intermediate.requiredStringValue("position") != "voice") {
                    error("Canonical Moment voice position is invalid.")
                }
                if (intermediate.requiredStringValue("productDate") != productDate) {
                    error("Canonical Moment voice date does not match the Life Screen day.")
                }
                if (intermediate.requiredStringValue("role") != expectedRole) {
                    error("Canonical Moment voice role does not match its member.")
                }
                if (intermediate.requiredStringValue("state") !in setOf("retained", "missing")) {
                    error("Canonical Moment voice state is invalid.")
                }
            }
            val intermediateTimeZone = if (canonicalOnly) {
                intermediate.requiredStringValue("state")
            } else {
                intermediate.string("state")
            }
            if (intermediateTimeZone != "retained") {
                return null
            }
            val sourceMedia = if (canonicalOnly) {
                intermediate.obj("media") ?: error("Retained Canonical Moment voice is missing media.")
            } else {
                intermediate.obj("media") ?: return null
            }
            // Voice media must be "audio", mirroring the "image" rule for photos.
            if (canonicalOnly && sourceMedia.requiredStringValue("kind") != "audio") {
                error("Canonical Moment voice media kind is invalid.")
            }
            val mediaId = if (canonicalOnly) {
                requireCanonicalIdentifier(sourceMedia.requiredStringValue("mediaId"), "Canonical Moment mediaId")
            } else {
                sourceMedia.string("mediaId") ?: return null
            }
            // durationMs is null because this shape carries no duration.
            return LifeScreenVoicePostcard(
                id = canonicalVoiceId ?: intermediate.requiredString("itemId"),
                dayId = dayId,
                spaceId = spaceId,
                capsuleDate = productDate,
                ownerAccountId = ownerAccountId,
                mediaKey = mediaId,
                durationMs = null,
                status = "retained",
                createdAt = productDate,
                updatedAt = productDate,
                signedUrl = mediaReadUrlFactory?.invoke(mediaId),
            )
        }

        /**
         * A null result means the position has no prompt type, and the callers treat that as "skip
         * this item".
         */
        private fun canonicalMomentPositionToPromptType(position: String): String? {
            return lifeScreenPromptTypeFromCanonicalPosition(position)
        }

        private fun parseLifeCapsuleToday(
            spaceId: String,
            capsuleDate: String,
            json: SimpleJsonObject,
        ): LifeCapsuleToday {
            // A response without settings fails the whole parse, while dailyWork may be absent and
            // becomes null.
            val dayId = json.obj("settings") ?: error("Life capsule response missing legacy settings.")
            return LifeCapsuleToday(
                settings = parseLifeCapsuleSettings(dayId),
                clips = json.objectList("clips").map(::parseLifeCapsuleClip),
                dailyWork = json.obj("dailyWork")?.let { dailyWorkJson ->
                    parseLifeCapsuleDailyWork(spaceId, capsuleDate, dailyWorkJson)
                },
            )
        }

        private fun parseLifeCapsuleSettings(
            json: SimpleJsonObject,
            fallbackSpaceId: String? = null,
            fallbackOwnerAccountId: String? = null,
            canonicalOnly: Boolean = false,
        ): LifeCapsuleSettings {
            // Legacy settings payloads carry no account object.
            return if (!canonicalOnly && json.obj("account") == null) {
                LifeCapsuleSettings(
                    spaceId = json.requiredString("spaceId"),
                    ownerAccountId = json.requiredString("ownerAccountId"),
                    reminderEnabled = json.boolean("reminderEnabled", defaultValue = true),
                    reminderStartHour = json.long("reminderStartHour", defaultValue = 20L).toInt(),
                    reminderEndHour = json.long("reminderEndHour", defaultValue = 23L).toInt(),
                    createdAt = json.string("createdAt"),
                    updatedAt = json.string("updatedAt"),
                )
            } else {
                // spaceId falls back from relationshipSegmentId to fallbackSpaceId and then to a
                // fixed literal, so it is never null.
                parseCanonicalLifeCapsuleSettings(
                    settings = json,
                    spaceId = json.string("relationshipSegmentId") ?: fallbackSpaceId ?: "canonical-life-capsule",
                    accountId = fallbackOwnerAccountId,
                    canonicalOnly = canonicalOnly,
                )
            }
        }

        private fun parseLifeCapsuleClip(json: SimpleJsonObject): LifeCapsuleClip {
            // caption collapses absent, null and empty to "", so this flag keeps "field present
            // with a value" distinguishable from "not sent".
            val hasCaptionField = json.has("caption") && !json.isNull("caption")
            // An absent or negative durationMs becomes null, while an absent slotHour becomes 0.
            // Long.toInt keeps the low 32 bits, so 4294967297 turns into 1.
            return LifeCapsuleClip(
                id = json.requiredString("id"),
                spaceId = json.requiredString("spaceId"),
                ownerAccountId = json.requiredString("ownerAccountId"),
                ownerEndpointId = json.string("ownerEndpointId"),
                capsuleDate = json.requiredString("capsuleDate"),
                slotHour = json.long("slotHour", defaultValue = 0L).toInt(),
                mediaKey = json.requiredString("mediaKey"),
                caption = json.string("caption").orEmpty(),
                hasCaptionField = hasCaptionField,
                durationMs = json.long("durationMs", defaultValue = -1L).toInt().takeIf { it >= 0 },
                source = json.string("source"),
                status = json.requiredString("status"),
                lockedDailyWorkId = json.string("lockedDailyWorkId"),
                createdAt = json.requiredString("createdAt"),
                updatedAt = json.requiredString("updatedAt"),
                confirmedAt = json.string("confirmedAt"),
                deletedAt = json.string("deletedAt"),
                signedUrl = json.string("signedUrl"),
                expiresAt = json.string("expiresAt"),
            )
        }

        private fun parseLifeCapsuleDailyWork(
            spaceId: String,
            capsuleDate: String,
            json: SimpleJsonObject,
        ): LifeCapsuleDailyWork {
            // spaceId and capsuleDate fall back to the request's values when the work object omits
            // them.
            return LifeCapsuleDailyWork(
                id = json.requiredString("id"),
                spaceId = json.string("spaceId") ?: spaceId,
                capsuleDate = json.string("capsuleDate") ?: capsuleDate,
                status = json.requiredString("status"),
                renderStatus = json.requiredString("renderStatus"),
                slotManifest = json.objectList("slotManifest").map(::parseLifeCapsuleDailyWorkSlot),
                lockedClipIds = json.stringList("lockedClipIds"),
                triggeredByAccountId = json.string("triggeredByAccountId"),
                createdAt = json.requiredString("createdAt"),
                updatedAt = json.requiredString("updatedAt"),
                lockedAt = json.string("lockedAt"),
            )
        }

        private fun parseLifeCapsuleDailyWorkSlot(json: SimpleJsonObject): LifeCapsuleDailyWorkSlot {
            // canonicalTimeZone holds the slotHour field and slotHour holds durationMs, and the
            // constructor below pairs them to the matching properties. An absent value maps to
            // null through the -1 default, while 0 is kept.
            val canonicalTimeZone = json.long("slotHour", defaultValue = -1L).toInt().takeIf { it >= 0 }
            val slotHour = json.long("durationMs", defaultValue = -1L).toInt().takeIf { it >= 0 }
            return LifeCapsuleDailyWorkSlot(
                clipId = json.requiredString("clipId"),
                ownerAccountId = json.requiredString("ownerAccountId"),
                slotHour = canonicalTimeZone,
                mediaKey = json.requiredString("mediaKey"),
                durationMs = slotHour,
            )
        }

        private fun parseLifeScreenPhoto(itemJson: SimpleJsonObject): LifeScreenPhoto {
            return LifeScreenPhoto(
                id = itemJson.requiredString("id"),
                dayId = itemJson.requiredString("dayId"),
                spaceId = itemJson.requiredString("spaceId"),
                capsuleDate = itemJson.requiredString("capsuleDate"),
                ownerAccountId = itemJson.requiredString("ownerAccountId"),
                ownerEndpointId = itemJson.string("ownerEndpointId"),
                promptType = itemJson.requiredString("promptType"),
                uploadSource = itemJson.requiredString("uploadSource"),
                mediaKey = itemJson.requiredString("mediaKey"),
                status = itemJson.requiredString("status"),
                createdAt = itemJson.requiredString("createdAt"),
                updatedAt = itemJson.requiredString("updatedAt"),
                deletedAt = itemJson.string("deletedAt"),
                signedUrl = itemJson.string("signedUrl"),
                expiresAt = itemJson.string("expiresAt"),
            )
        }

        private fun parseLifeScreenVoicePostcard(itemJson: SimpleJsonObject): LifeScreenVoicePostcard {
            // Unlike clips, a voice durationMs of 0 is treated like an absent one and becomes
            // null.
            return LifeScreenVoicePostcard(
                id = itemJson.requiredString("id"),
                dayId = itemJson.requiredString("dayId"),
                spaceId = itemJson.requiredString("spaceId"),
                capsuleDate = itemJson.requiredString("capsuleDate"),
                ownerAccountId = itemJson.requiredString("ownerAccountId"),
                ownerEndpointId = itemJson.string("ownerEndpointId"),
                mediaKey = itemJson.requiredString("mediaKey"),
                durationMs = itemJson.long("durationMs", defaultValue = 0L).toInt().takeIf { it > 0 },
                status = itemJson.requiredString("status"),
                createdAt = itemJson.requiredString("createdAt"),
                updatedAt = itemJson.requiredString("updatedAt"),
                deletedAt = itemJson.string("deletedAt"),
                signedUrl = itemJson.string("signedUrl"),
                expiresAt = itemJson.string("expiresAt"),
            )
        }

        /**
         * Parses the raw text and delegates, so malformed JSON fails in SimpleJsonObject.parse
         * before any field check.
         */
        private fun parseLifeCapsuleStorageRecord(rawJson: String): LifeCapsuleStorageRecord {
            return parseLifeCapsuleStorageRecord(SimpleJsonObject.parse(rawJson))
        }

        /**
         * Each required field fails with a message naming it. summary, content and
         * createdByAccountId may be null, sourceReferenceIds is read as a list, and auditRequired
         * defaults to false.
         */
        private fun parseLifeCapsuleStorageRecord(itemJson: SimpleJsonObject): LifeCapsuleStorageRecord {
            return LifeCapsuleStorageRecord(
                id = itemJson.string("id") ?: error("Life Capsule storage response missing id."),
                spaceId = itemJson.string("spaceId") ?: error("Life Capsule storage response missing spaceId."),
                kind = itemJson.string("kind") ?: error("Life Capsule storage response missing kind."),
                title = itemJson.string("title") ?: error("Life Capsule storage response missing title."),
                summary = itemJson.string("summary"),
                content = itemJson.string("content"),
                visibility = itemJson.string("visibility") ?: error("Life Capsule storage response missing visibility."),
                decisionStatus = itemJson.string("decisionStatus")
                    ?: error("Life Capsule storage response missing decisionStatus."),
                governanceStatus = itemJson.string("governanceStatus")
                    ?: error("Life Capsule storage response missing governanceStatus."),
                sourceReferenceIds = itemJson.stringList("sourceReferenceIds"),
                auditRequired = itemJson.boolean("auditRequired", defaultValue = false),
                createdByAccountId = itemJson.string("createdByAccountId"),
                createdAt = itemJson.string("createdAt") ?: error("Life Capsule storage response missing createdAt."),
                updatedAt = itemJson.string("updatedAt") ?: error("Life Capsule storage response missing updatedAt."),
            )
        }
    }
}
