package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant
import java.util.Locale

object NativeAuthResponseParser {

    /**
     * Each branch returns its own literal, so the result is always one of the three modes. A null
     * value also lands in else and throws.
     */
    private fun SimpleJsonObject.requireCanonicalCoReadingMode(key: String): String {
        return when (stringValue(key)) {
            "self_read" -> "self_read"
            "together_read" -> "together_read"
            "read_to_partner" -> "read_to_partner"
            else -> throw IllegalArgumentException("Unsupported canonical co-reading mode")
        }
    }

    private fun SimpleJsonObject.requireCanonicalCoReadingEntrySource(key: String): String {
        return when (stringValue(key)) {
            "single_companion_chat_button" -> "single_companion_chat_button"
            "dual_chat_button" -> "dual_chat_button"
            else -> throw IllegalArgumentException("Unsupported canonical co-reading entry source")
        }
    }

    private fun SimpleJsonObject.requireCanonicalCoReadingSessionState(key: String): String {
        // A missing value gets a "required" error, which is distinct from the "unsupported" error
        // for a value outside the set.
        val state = stringValue(key) ?: throw IllegalArgumentException("$key is required")
        require(state in CANONICAL_CO_READING_SESSION_STATES) { "Unsupported canonical co-reading session state" }
        return state
    }

    private fun SimpleJsonObject.requireCanonicalCoReadingCardState(key: String): String {
        val state = stringValue(key) ?: throw IllegalArgumentException("$key is required")
        require(state in CANONICAL_CO_READING_CARD_STATES) { "Unsupported canonical co-reading card state" }
        return state
    }

    private fun SimpleJsonObject.requireCanonicalCoReadingPreviewState(key: String): String {
        val state = stringValue(key) ?: throw IllegalArgumentException("$key is required")
        require(state in CANONICAL_CO_READING_PREVIEW_STATES) { "Unsupported canonical co-reading preview state" }
        return state
    }

    private fun SimpleJsonObject.requireCanonicalNonNegativeInt(key: String): Int {
        val value = requiredInt(key)
        require(value >= 0) { "$key must be a non-negative integer" }
        return value
    }

    /**
     * Valid values are 0.5, 0.6, ... 1.5, which is 11 in total. For example, 0.7 * 10 gives
     * 7.000000000000001, which is within tolerance and accepted. 0.55 gives 5.5, which is 0.5 away
     * from a whole number and rejected.
     */
    private fun SimpleJsonObject.requireCoReadingScrollSpeed(): Double {
        val speed = requiredDouble("scrollSpeed")
        // The speed must sit on a 0.1 step, allowing for floating point error.
        val tenths = speed * 10.0
        require(
            speed >= 0.5 &&
                speed <= 1.5 &&
                kotlin.math.abs(tenths - kotlin.math.round(tenths)) < 0.000000001,
        ) { "scrollSpeed must be from 0.5 to 1.5 in 0.1 increments" }
        return speed
    }

    private fun requireCoReadingInstant(value: String) {
        runCatching { Instant.parse(value) }
            .onFailure { throw IllegalArgumentException("effectiveAt must be an ISO-8601 instant") }
    }

    private fun SimpleJsonObject.readCoReadingCanonicalTake(): NativeCoReadingCanonicalTake {
        // firstNonBlank prefers id; a blank id falls through to takeId.
        val takeId = firstNonBlank(string("id"), string("takeId")) ?: throw IllegalArgumentException("takeId is required")
        return NativeCoReadingCanonicalTake(
            id = takeId,
            sessionId = requireString(this, "sessionId"),
            segmentId = requireString(this, "segmentId"),
            mediaUploadIntentId = string("mediaKey") ?: string("mediaUploadIntentId").orEmpty(),
            durationMs = optionalNonNegativeInt(this, "durationMs"),
            status = string("status").orEmpty(),
            idempotencyKey = string("idempotencyKey"),
            createdAt = string("createdAt").orEmpty(),
            updatedAt = string("updatedAt").orEmpty(),
            mode = string("mode").orEmpty(),
            offsetMs = optionalNonNegativeInt(this, "offsetMs") ?: 0,
            captureLease = obj("captureLease")?.readCoReadingCaptureLease(),
        )
    }

    /**
     * A null receiver returns null so each caller decides whether the ref is required.
     * readCoReadingWorkReference makes it mandatory.
     */
    private fun SimpleJsonObject?.readCoReadingContentVersionRef(): NativeCoReadingContentVersionRef? {
        val json = this ?: return null
        val contentId = json.requireCanonicalString("contentId")
        val revisionId = json.requireCanonicalString("revisionId")
        val rightsRecordId = json.requireCanonicalString("rightsRecordId")
        val revisionNumber = json.requiredInt("revisionNumber")
        // Revision numbers start at 1, so 0 is rejected.
        require(revisionNumber >= 1) { "revisionNumber must be positive" }
        return NativeCoReadingContentVersionRef(
            contentId = contentId,
            revisionId = revisionId,
            revisionNumber = revisionNumber,
            rightsRecordId = rightsRecordId,
        )
    }

    private fun SimpleJsonObject.readCoReadingCaptureLease(): NativeCoReadingCaptureLease {
        val state = requireCanonicalString("state")
        require(state in CANONICAL_CO_READING_CAPTURE_LEASE_STATES) { "Unsupported canonical co-reading capture lease state" }
        val endpointId = optionalCanonicalString("authorityEndpointId")
        val token = optionalCanonicalString("leaseToken")
        val expiresAt = optionalCanonicalString("expiresAt")
        // The lease metadata counts as complete only when all three fields are non-blank.
        val mediaAuthorityMetadataComplete = !endpointId.isNullOrBlank() &&
            !token.isNullOrBlank() && !expiresAt.isNullOrBlank()
        // Endpoint, token and a parseable expiry are enforced only for offered and active leases.
        // Other states may omit them.
        if (state == "offered" || state == "active") {
            require(mediaAuthorityMetadataComplete) { "Active co-reading capture leases require authorityEndpointId, leaseToken, and expiresAt" }
            requireCoReadingInstant(expiresAt.orEmpty())
        }
        return NativeCoReadingCaptureLease(
            state = state,
            authorityEndpointId = endpointId,
            leaseToken = token,
            expiresAt = expiresAt,
        )
    }

    /**
     * A missing value and a blank value both fail with the same "required" message.
     */
    private fun SimpleJsonObject.requireCanonicalString(key: String): String = stringValue(key).orEmpty().ifBlank { throw IllegalArgumentException("$key is required") }

    /**
     * An absent key gives null, but a key that is present with a blank value throws. This applies
     * even for lease states that don't need the field.
     */
    private fun SimpleJsonObject.optionalCanonicalString(key: String): String? = if (has(key)) requireCanonicalString(key) else null

    private fun SimpleJsonObject.readCoReadingWorkReference(): NativeCoReadingWorkReference {
        return NativeCoReadingWorkReference(
            workId = requireString(this, "workId"),
            mode = requireCanonicalCoReadingMode("mode"),
            contentVersionRef = obj("contentVersionRef").readCoReadingContentVersionRef()
                ?: throw IllegalArgumentException("contentVersionRef is required"),
            authorKind = requireString(this, "authorKind"),
            scope = requireString(this, "scope"),
            source = requireString(this, "source"),
        )
    }

    private fun SimpleJsonObject.readCoReadingCallLink(): NativeCoReadingCallLink {
        return NativeCoReadingCallLink(id = requireString(this, "id"))
    }

    private fun SimpleJsonObject.readCoReadingCounterpart(): NativeCoReadingCounterpart {
        return NativeCoReadingCounterpart(
            accountId = requireString(this, "accountId"),
            displayName = requireString(this, "displayName"),
            avatarUrl = string("avatarUrl"),
        )
    }

    private fun SimpleJsonObject.readCoReadingSegment(): NativeCoReadingSegment {
        return NativeCoReadingSegment(
            id = requireString(this, "segmentId"),
            sessionId = requireString(this, "coReadingSessionId"),
            actorAccountId = requireString(this, "recordedByAccountId"),
            startLineIndex = requireNonNegativeInt(this, "startLineIndex"),
            endLineIndex = requireNonNegativeInt(this, "endLineIndex"),
            durationMs = requireNonNegativeInt(this, "durationMs"),
            mimeType = requireString(this, "mimeType"),
            base64 = requireString(this, "audioBase64"),
            createdAt = requireString(this, "createdAt"),
            supersededAt = string("supersededAt"),
        )
    }

    /**
     * Canonical only when all three hold: the session carries session_token, the body has
     * registration_status or account_auth_stage, and there is no baseUrl. Any baseUrl makes the
     * response non-canonical, even with every other field present.
     */
    private fun isCanonicalNativeResponse(json: SimpleJsonObject, session: SimpleJsonObject?): Boolean {
        val hasRuntimeSessionToken = session != null && session.has("session_token")
        val hasContractFields =
            json.has("registration_status") ||
                json.has("account_auth_stage")
        val hasAndroidBffShape = json.has("baseUrl")
        return hasRuntimeSessionToken && hasContractFields && !hasAndroidBffShape
    }

    private fun readPelvaniaNativeMetadata(
        json: SimpleJsonObject,
        session: SimpleJsonObject?,
        accountId: String,
        endpointId: String,
        sessionExpiresAt: String,
        authStage: NativeAuthStage,
        canonicalResponse: Boolean,
    ): PelvaniaNativeMetadata {
        // The parameter is nullable, but a session object is mandatory from here on.
        val sessionObject = requireNotNull(session) { "session is required" }
        val identityDomain = requireFirstString(json, arrayOf("identity_domain", "identityDomain"))
        val productId = requireFirstString(json, arrayOf("product_id", "productId"))
        requireExact(identityDomain, "pelvania", "identity_domain")
        requireExact(productId, "pelvania", "product_id")
        requireExact(
            requireFirstString(json, arrayOf("account_lifecycle_status", "accountLifecycleStatus")),
            "active",
            "account_lifecycle_status",
        )
        val registrationStatus = requireFirstString(json, arrayOf("registration_status", "registrationStatus"))
        require(registrationStatus == "newly_created" || registrationStatus == "existing") {
            "registration_status is invalid"
        }
        val accountAuthStage = requireFirstString(json, arrayOf("account_auth_stage", "accountAuthStage"))
        val expectedAccountAuthStage = when (accountAuthStage) {
            "password_setup_required" -> NativeAuthStage.PASSWORD_SETUP
            "account_complete" -> NativeAuthStage.COMPLETE
            else -> throw IllegalArgumentException("account_auth_stage is invalid")
        }
        // The stage from account_auth_stage must agree with the stage the caller passed in, which
        // readAuthStage may have taken from authStage or auth_stage. A conflict between them is
        // rejected.
        require(expectedAccountAuthStage == authStage) {
            "account_auth_stage does not match auth stage"
        }
        val tokenType = requireFirstString(sessionObject, arrayOf("token_type", "tokenType"))
        requireExact(tokenType, "Bearer", "session.token_type")
        val nativeIdentityDomain = requireFirstString(sessionObject, arrayOf("identity_domain", "identityDomain"))
        val nativeProductId = requireFirstString(sessionObject, arrayOf("product_id", "productId"))
        requireExact(nativeIdentityDomain, "pelvania", "session.identity_domain")
        requireExact(nativeProductId, "pelvania", "session.product_id")
        val appId = requireFirstString(sessionObject, arrayOf("app_id", "appId"))
        val sessionClass = requireFirstString(sessionObject, arrayOf("session_class", "sessionClass"))
        // The session must be bound to the Android app id and the mobile session class together. A
        // mismatch in either one fails.
        require(appId == "pelvania-android" && sessionClass == "mobile") {
            "Pelvania mobile native session client binding is invalid"
        }
        val nativeSessionId = requireFirstString(sessionObject, arrayOf("session_id", "sessionId"))
        val installationId = requireFirstString(sessionObject, arrayOf("installation_id", "installationId"))
        // The session must be bound to the same endpoint the caller passed in.
        requireExact(
            requireFirstString(sessionObject, arrayOf("endpoint_id", "endpointId")),
            endpointId,
            "session.endpoint_id",
        )
        val accessMode = requireFirstString(sessionObject, arrayOf("access_mode", "accessMode"))
        // The required access mode follows the stage: password setup needs "account_onboarding",
        // and every other stage needs "account_authenticated".
        requireExact(
            accessMode,
            if (authStage == NativeAuthStage.PASSWORD_SETUP) "account_onboarding" else "account_authenticated",
            "session.access_mode",
        )
        // Assurance fields may be nested under "assurance" or sit flat on the session.
        val assurance = sessionObject.obj("assurance")
            ?: sessionObject.takeIf { it.has("assurance_level") || it.has("assuranceLevel") }
            ?: throw IllegalArgumentException("session.assurance is required")
        // The key list covers both the nested names and the flat session names, so one lookup
        // works for either shape.
        val assuranceLevel = requireFirstString(
            assurance,
            arrayOf("level", "assurance_level", "assuranceLevel"),
        )
        requireExact(assuranceLevel, "aal1", "session.assurance.level")
        val assuranceFirstFactor = requireFirstString(
            assurance,
            arrayOf("first_factor", "assurance_first_factor", "assuranceFirstFactor"),
        )
        require(assuranceFirstFactor == "sms_otp" || assuranceFirstFactor == "password") {
            "session.assurance.first_factor is invalid"
        }
        // The session's flag is checked first and the top-level flag is the fallback. If neither
        // yields a boolean, this throws rather than assuming false.
        val tokenReplaced = sessionObject.strictBoolean("same_class_session_replaced")
            ?: json.strictBoolean("same_class_session_replaced")
            ?: throw IllegalArgumentException("session.same_class_session_replaced must be a boolean")
        val expiresInSeconds = if (sessionObject.has("expires_in") || sessionObject.has("expiresIn")) {
            val expiresIn = if (sessionObject.has("expires_in")) {
                // A present key is read with Long.MIN_VALUE as the default so that a value that
                // won't read as a number fails the range check below instead of passing. If both
                // spellings are present, expires_in wins.
                sessionObject.long("expires_in", Long.MIN_VALUE)
            } else {
                sessionObject.long("expiresIn", Long.MIN_VALUE)
            }
            // The upper bound is 30 days: 30 * 86,400 = 2,592,000 seconds. Zero is rejected.
            require(expiresIn in 1..2_592_000) { "session.expires_in is invalid" }
            expiresIn
        } else {
            // Non-canonical responses may omit expires_in and get null; canonical ones must send
            // it.
            require(!canonicalResponse) { "session.expires_in is required" }
            null
        }
        // Blank and unparseable expiries fail with different messages. The parsed Instant is
        // discarded, so this is a check only.
        require(sessionExpiresAt.isNotBlank()) { "session.expires_at is required" }
        runCatching { Instant.parse(sessionExpiresAt) }
            .getOrElse { throw IllegalArgumentException("session.expires_at is invalid") }
        require(accountId.isNotBlank()) { "account_id is required" }
        return PelvaniaNativeMetadata(
                identityDomain = identityDomain,
                productId = productId,
                appId = appId,
                sessionClass = sessionClass,
                nativeSessionId = nativeSessionId,
                installationId = installationId,
                accessMode = accessMode,
                assuranceLevel = assuranceLevel,
                assuranceFirstFactor = assuranceFirstFactor,
                tokenType = tokenType,
                sameClassSessionReplaced = tokenReplaced,
                registrationStatus = registrationStatus,
                expiresInSeconds = expiresInSeconds,
            )
    }

    private fun requireExact(
        actual: String?,
        expected: String,
        name: String,
    ) {
        require(actual == expected) { "$name is invalid" }
    }

    /**
     * Precedence is explicit authStage or auth_stage (top level before session), then
     * account_auth_stage, then the password-setup flags and next_action. A blank explicit value
     * falls through to the later sources.
     */
    private fun readAuthStage(json: SimpleJsonObject): NativeAuthStage {
        val session = json.obj("session")
        val authStageValue = json.string("authStage")
            ?: json.string("auth_stage")
            ?: session?.string("authStage")
            ?: session?.string("auth_stage")
        if (!authStageValue.isNullOrBlank()) {
            return NativeAuthStage.fromWire(authStageValue)
        }
        val accountAuthStage = json.string("account_auth_stage")
        when (accountAuthStage) {
            "password_setup_required" -> return NativeAuthStage.PASSWORD_SETUP
            "account_complete" -> return NativeAuthStage.COMPLETE
        }

        val nextAction = (json.string("next_action") ?: json.string("nextAction"))
            ?.trim()
            ?.lowercase(Locale.ROOT)
        // The password-setup flags are checked before "home", so a true flag wins even when
        // next_action points home.
        val requiresPasswordSetup =
            json.boolean("requires_password_setup") ||
                json.boolean("requiresPasswordSetup") ||
                nextAction == "password_setup" ||
                nextAction == "setup_password" ||
                nextAction == "set_password"
        if (requiresPasswordSetup) {
            return NativeAuthStage.PASSWORD_SETUP
        }
        // Only these two next_action values mean complete. Any other value, or none at all,
        // throws.
        if (nextAction == "home" || nextAction == "continue_to_pelvania_profile") {
            return NativeAuthStage.COMPLETE
        }
        throw IllegalArgumentException("auth stage is required")
    }

    private fun readProductProfileStatus(
        json: SimpleJsonObject,
        authProvider: String,
    ): NativeProductProfileStatus? =
        if (readProductProfileStatusSource(json) == "bff") {
            NativeProductProfileStatus.fromWire(
                json.string("profile_status")
                    ?: json.string("profileStatus")
                    ?: json.string("productProfileStatus")
                    ?: json.obj("productProfile")?.string("profile_status"),
            )
        } else null

    private fun readProductProfileStatusSource(json: SimpleJsonObject): String? =
        json.string("productProfileStatusSource")

    private fun readAuthProvider(
        json: SimpleJsonObject,
        currentSession: NativeAuthSessionSnapshot?,
    ): String =
        firstNonBlank(
            json.string("authProvider"),
            json.string("auth_provider"),
            json.obj("session")?.string("authProvider"),
            json.obj("session")?.string("auth_provider"),
            currentSession?.authProvider,
            "native_auth",
        ) ?: "native_auth"
}
