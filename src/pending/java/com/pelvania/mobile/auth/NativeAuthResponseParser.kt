package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Turns raw JSON responses for sign-in, verified sessions, product profiles and active spaces
// into the app's auth models.
class NativeAuthResponseParser {
    fun parseOtpChallenge(rawJson: String): NativeOtpChallenge {
        return readChallenge(SimpleJsonObject.parse(rawJson))
    }

    fun parsePasswordLoginResult(
        rawJson: String,
        baseUrl: String,
        fallbackPhoneNumber: String,
        currentSession: NativeAuthSessionSnapshot? = null,
    ): NativePasswordLoginResult {
        val json = SimpleJsonObject.parse(rawJson)
        if (json.boolean("requiresMfa")) {
            // When MFA is required, the nested "challenge" object must be present; no session is
            // built from this response.
            return NativePasswordLoginResult.RequiresMfa(
                challenge = readChallenge(json.obj("challenge")
                    ?: throw IllegalArgumentException("challenge is required")),
            )
        }
        // The raw JSON is parsed again by parseVerifiedSession, and no fallback display name is
        // passed, so the name comes from the response or the current session.
        return NativePasswordLoginResult.Session(
            parseVerifiedSession(
                rawJson = rawJson,
                baseUrl = baseUrl,
                fallbackPhoneNumber = fallbackPhoneNumber,
                currentSession = currentSession,
            )
        )
    }

    fun parseVerifiedSession(
        rawJson: String,
        baseUrl: String,
        fallbackPhoneNumber: String,
        fallbackDisplayName: String? = null,
        currentSession: NativeAuthSessionSnapshot? = null,
    ): NativeAuthSessionSnapshot {
        val json = SimpleJsonObject.parse(rawJson)
        val tokens = json.obj("tokens")
        val account = json.obj("account")
        val session = json.obj("session")
        // A canonical native response forces the "platform_native_account" provider. Any other
        // response takes its provider from the payload or the current session.
        val canonicalNativeResponse = isCanonicalNativeResponse(json, session)
        val authProvider = if (canonicalNativeResponse) {
            "platform_native_account"
        } else {
            readAuthProvider(json, currentSession)
        }
        val isPlatformNativeAccount = authProvider == "platform_native_account"
        // Native accounts use the session token as the access token. Other providers read
        // "accessToken" or "access_token" from the root or the "tokens" object.
        val accessToken = if (isPlatformNativeAccount) {
            requireFirstString(json, arrayOf("sessionToken", "session_token"), session)
        } else {
            requireFirstString(json, arrayOf("accessToken", "access_token"), tokens)
        }
        if (isPlatformNativeAccount) {
            // The bounds are inclusive: a 32-character token passes and a 31-character one fails.
            require(accessToken.length in 32..4096) {
                "Pelvania native session token length is invalid"
            }
        }
        val refreshToken: String
        if (isPlatformNativeAccount) {
            // A native Account session is rejected outright if any refresh token key appears at
            // the root, under "tokens" or under "session". Such a response fails here instead of
            // having the field dropped.
            require(
                !json.has("refreshToken") &&
                    !json.has("refresh_token") &&
                    tokens?.has("refreshToken") != true &&
                    tokens?.has("refresh_token") != true &&
                    session?.has("refreshToken") != true &&
                    session?.has("refresh_token") != true
            ) {
                "Pelvania native Account sessions must not contain a refresh token"
            }
            // Access token aliases are checked at the root and under "session" only, because the
            // native credential is read as the session token.
            require(
                !json.has("accessToken") &&
                    !json.has("access_token") &&
                    session?.has("accessToken") != true &&
                    session?.has("access_token") != true
            ) {
                "Pelvania native Account sessions must not contain an access token alias"
            }
            // Native sessions carry no refresh token. The empty string stands in, and
            // refreshExpiresAt is likewise empty below.
            refreshToken = ""
        } else {
            refreshToken = requireFirstString(json, arrayOf("refreshToken", "refresh_token"), tokens)
        }
        val accountId = requireFirstString(json, arrayOf("accountId", "account_id"), account)
        val endpointId = requireFirstString(json, arrayOf("endpointId", "endpoint_id"), session)
        // Native sessions take the expiry from "session"; other providers take it from "tokens".
        val expiresAt = requireFirstString(
            json,
            arrayOf("expiresAt", "expires_at"),
            nested = if (isPlatformNativeAccount) session else tokens,
        )
        val refreshExpiresAt = if (isPlatformNativeAccount) {
            ""
        } else {
            requireFirstString(json, arrayOf("refreshExpiresAt", "refresh_expires_at"), tokens)
        }
        val authStage = readAuthStage(json)
        val metadata = if (isPlatformNativeAccount) {
            // Contract fields are enforced only for canonical native responses. Native sessions
            // reached through readAuthProvider still get metadata, but without that requirement.
            readPelvaniaNativeMetadata(
                json = json,
                session = session,
                accountId = accountId,
                endpointId = endpointId,
                expiresAt = expiresAt,
                authStage = authStage,
                requireContractFields = canonicalNativeResponse,
            )
        } else {
            null
        }
        // Values from the response win, then the caller's fallback, then the value already held in
        // the current session.
        val displayName = firstNonBlank(
            account?.string("displayName"),
            account?.string("display_name"),
            fallbackDisplayName,
            currentSession?.displayName,
        )
        val phoneNumber = firstNonBlank(
            account?.string("phoneNumber"),
            account?.string("phone_number"),
            fallbackPhoneNumber,
            currentSession?.phoneNumber,
        )
        val avatarUrl = firstNonBlank(
            account?.string("avatarUrl"),
            account?.string("avatar_url"),
            currentSession?.avatarUrl,
        )
        val gender = firstNonBlank(
            account?.string("gender"),
            currentSession?.gender,
        )
        val birthDate = firstNonBlank(
            account?.string("birthDate"),
            account?.string("birth_date"),
            currentSession?.birthDate,
        )
        val productProfileStatus = readProductProfileStatus(json, authProvider)
        val productProfileStatusSource = readProductProfileStatusSource(json)
        val redactedMirrorJson = buildRedactedMirrorJson(
            baseUrl = baseUrl,
            accountId = accountId,
            endpointId = endpointId,
            expiresAt = expiresAt,
            refreshExpiresAt = refreshExpiresAt,
            authStage = authStage.wireValue,
            displayName = displayName,
            phoneNumber = phoneNumber,
            avatarUrl = avatarUrl,
            gender = gender,
            birthDate = birthDate,
            authProvider = authProvider,
            productProfileStatus = productProfileStatus,
            productProfileStatusSource = productProfileStatusSource,
            sessionId = metadata?.sessionId,
            installationId = metadata?.installationId,
            sessionClass = metadata?.sessionClass,
            identityDomain = metadata?.identityDomain,
            productId = metadata?.productId,
            appId = metadata?.appId,
            accessMode = metadata?.accessMode,
            assuranceLevel = metadata?.assuranceLevel,
            assuranceFirstFactor = metadata?.assuranceFirstFactor,
            tokenType = metadata?.tokenType,
            sameClassSessionReplaced = metadata?.sameClassSessionReplaced,
            registrationStatus = metadata?.registrationStatus,
            expiresIn = metadata?.expiresIn,
        )
        // Session id, installation id and session class fall back to top-level keys, then to
        // snake_case keys under "session", when the native metadata does not supply them.
        return NativeAuthSessionSnapshot(
            baseUrl = baseUrl,
            accessToken = accessToken,
            refreshToken = refreshToken,
            accountId = accountId,
            endpointId = endpointId,
            expiresAt = expiresAt,
            refreshExpiresAt = refreshExpiresAt,
            authStage = authStage,
            displayName = displayName,
            phoneNumber = phoneNumber,
            avatarUrl = avatarUrl,
            gender = gender,
            birthDate = birthDate,
            productProfileStatus = productProfileStatus,
            redactedMirrorJson = redactedMirrorJson,
            authProvider = authProvider,
            sessionId = metadata?.sessionId
                ?: firstNonBlank(
                    json.string("sessionId"),
                    json.string("session_id"),
                    session?.string("session_id"),
                ),
            installationId = metadata?.installationId
                ?: firstNonBlank(
                    json.string("installationId"),
                    json.string("installation_id"),
                    session?.string("installation_id"),
                ),
            sessionClass = metadata?.sessionClass
                ?: firstNonBlank(
                    json.string("sessionClass"),
                    json.string("session_class"),
                    session?.string("session_class"),
                ),
            identityDomain = metadata?.identityDomain,
            productId = metadata?.productId,
            appId = metadata?.appId,
            accessMode = metadata?.accessMode,
            assuranceLevel = metadata?.assuranceLevel,
            assuranceFirstFactor = metadata?.assuranceFirstFactor,
            tokenType = metadata?.tokenType,
            sameClassSessionReplaced = metadata?.sameClassSessionReplaced,
            registrationStatus = metadata?.registrationStatus,
            expiresIn = metadata?.expiresIn,
        )
    }

    fun parseProductProfileSession(
        rawJson: String,
        currentSession: NativeAuthSessionSnapshot,
        avatarMediaKeyUrlResolver: ((String) -> String?)? = null,
        authoritativeReadBack: Boolean = true,
    ): NativeAuthSessionSnapshot {
        val json = SimpleJsonObject.parse(rawJson)
        val profile = json.obj("profile") ?: throw IllegalArgumentException("profile is required")
        // The root key set must equal PELVANIA_PRODUCT_PROFILE_RESPONSE_FIELDS exactly, so one
        // extra or one missing root field rejects the whole response.
        require(json.keys() == PELVANIA_PRODUCT_PROFILE_RESPONSE_FIELDS) {
            "Pelvania product profile response contains unknown or missing root fields"
        }
        // Forbidden names are looked for at the root and inside "profile", and every match is
        // listed in the error.
        val forbiddenResponseFields = PELVANIA_PRODUCT_PROFILE_FORBIDDEN_RESPONSE_FIELDS.filter { field ->
            json.has(field) || profile.has(field)
        }
        require(forbiddenResponseFields.isEmpty()) {
            "Pelvania product profile response contains forbidden fields: ${forbiddenResponseFields.joinToString(", ")}"
        }
        require(profile.keys().all { key -> key in PELVANIA_PRODUCT_PROFILE_FIELDS }) {
            "Pelvania product profile response contains unknown profile fields"
        }
        // A profile for a different account than the signed-in session is rejected, so one
        // account's profile cannot be merged into another's session.
        require(json.requiredString("account_id") == currentSession.accountId) {
            "Pelvania product profile account does not match the auth session"
        }
        require(json.requiredString("product_id") == "pelvania") {
            "Pelvania product profile product_id is invalid"
        }
        // An unrecognised profile_status fails here just as a missing one does.
        val resolvedProductProfileStatus = NativeProductProfileStatus.fromWire(
            json.requiredString("profile_status")
        ) ?: throw IllegalArgumentException("profile_status is required")
        val nickname = profile.string("nickname")
        // The nickname may be absent, but when present it must be a string of at most 80
        // characters.
        require(!profile.has("nickname") || profile.requiredString("nickname").length <= 80) {
            "Pelvania product profile nickname is too long"
        }
        val avatarMediaKey = profile.string("avatar_media_key")
        require(!profile.has("avatar_media_key") || profile.requiredString("avatar_media_key").length <= 256) {
            "Pelvania product profile avatar_media_key is too long"
        }
        // An absent "sex" key and an explicit null both end up as null. Any other value must be in
        // PELVANIA_PRODUCT_PROFILE_SEX_VALUES.
        val sex = if (profile.has("sex")) {
            profile.requiredNullableString("sex")
        } else {
            null
        }
        require(sex == null || sex in PELVANIA_PRODUCT_PROFILE_SEX_VALUES) {
            "Pelvania product profile sex is invalid"
        }
        val birthDate = if (profile.has("birth_date")) {
            profile.requiredNullableString("birth_date")
        } else {
            null
        }
        birthDate?.let(::requirePelvaniaProductProfileBirthDate)
        // When present, profile_version is only type-checked; its value is not used.
        if (profile.has("profile_version")) {
            profile.requiredString("profile_version")
        }
        if (profile.has("updated_at")) {
            val updatedAt = profile.requiredString("updated_at")
            // updated_at must be an ISO-8601 instant such as "2024-01-01T00:00:00Z"; a date
            // without a time fails.
            require(runCatching { Instant.parse(updatedAt) }.isSuccess) {
                "Pelvania product profile updated_at is invalid"
            }
        }
        // A COMPLETE profile must carry a nickname, profile_version and updated_at. Without
        // completion all three are optional.
        if (resolvedProductProfileStatus == NativeProductProfileStatus.COMPLETE) {
            require(nickname != null) {
                "Pelvania product profile nickname is required for completion"
            }
            profile.requiredString("profile_version")
            profile.requiredString("updated_at")
        }
        // With no resolver, or no media key, the avatar URL becomes null and replaces any URL the
        // session held.
        val avatarUrl = avatarMediaKey?.let { mediaKey ->
            avatarMediaKeyUrlResolver?.invoke(mediaKey)
        }
        // A non-authoritative read-back clears the profile status and its "bff" source, rather
        // than keeping the previous values.
        val productProfileStatusForMirror = if (authoritativeReadBack) {
            resolvedProductProfileStatus
        } else {
            null
        }
        // Only the profile fields are replaced; tokens, ids and expiry carry over from the current
        // session. Missing profile fields overwrite the old values with null instead of keeping
        // them.
        return currentSession.copy(
            displayName = nickname,
            avatarUrl = avatarUrl,
            gender = sex,
            birthDate = birthDate,
            productProfileStatus = productProfileStatusForMirror,
            redactedMirrorJson = buildRedactedMirrorJson(
                baseUrl = currentSession.baseUrl,
                accountId = currentSession.accountId,
                endpointId = currentSession.endpointId,
                expiresAt = currentSession.expiresAt,
                refreshExpiresAt = currentSession.refreshExpiresAt,
                authStage = currentSession.authStage.wireValue,
                displayName = nickname,
                phoneNumber = currentSession.phoneNumber,
                avatarUrl = avatarUrl,
                gender = sex,
                birthDate = birthDate,
                authProvider = currentSession.authProvider,
                productProfileStatus = productProfileStatusForMirror,
                productProfileStatusSource = if (authoritativeReadBack) "bff" else null,
                sessionId = currentSession.sessionId,
                installationId = currentSession.installationId,
                sessionClass = currentSession.sessionClass,
                identityDomain = currentSession.identityDomain,
                productId = currentSession.productId,
                appId = currentSession.appId,
                accessMode = currentSession.accessMode,
                assuranceLevel = currentSession.assuranceLevel,
                assuranceFirstFactor = currentSession.assuranceFirstFactor,
                tokenType = currentSession.tokenType,
                sameClassSessionReplaced = currentSession.sameClassSessionReplaced,
                registrationStatus = currentSession.registrationStatus,
                expiresIn = currentSession.expiresIn,
            ),
        )
    }

    /**
     * The storage form includes the access and refresh tokens. Use serializeSessionMetadata where
     * token-free JSON is needed.
     */
    fun serializeSessionForStorage(snapshot: NativeAuthSessionSnapshot): String {
        return buildCredentialStorageJson(
            baseUrl = snapshot.baseUrl,
            accessToken = snapshot.accessToken,
            refreshToken = snapshot.refreshToken,
            accountId = snapshot.accountId,
            endpointId = snapshot.endpointId,
            expiresAt = snapshot.expiresAt,
            refreshExpiresAt = snapshot.refreshExpiresAt,
            authStage = snapshot.authStage.wireValue,
            displayName = snapshot.displayName,
            phoneNumber = snapshot.phoneNumber,
            avatarUrl = snapshot.avatarUrl,
            gender = snapshot.gender,
            birthDate = snapshot.birthDate,
            authProvider = snapshot.authProvider,
            productProfileStatus = snapshot.productProfileStatus,
            productProfileStatusSource = snapshot.productProfileStatusSource(),
            sessionId = snapshot.sessionId,
            installationId = snapshot.installationId,
            sessionClass = snapshot.sessionClass,
            identityDomain = snapshot.identityDomain,
            productId = snapshot.productId,
            appId = snapshot.appId,
            accessMode = snapshot.accessMode,
            assuranceLevel = snapshot.assuranceLevel,
            assuranceFirstFactor = snapshot.assuranceFirstFactor,
            tokenType = snapshot.tokenType,
            sameClassSessionReplaced = snapshot.sameClassSessionReplaced,
            registrationStatus = snapshot.registrationStatus,
            expiresIn = snapshot.expiresIn,
        )
    }

    /**
     * The mirror builder takes no token arguments, so this output never contains the access or
     * refresh token.
     */
    fun serializeSessionMetadata(snapshot: NativeAuthSessionSnapshot): String {
        return buildRedactedMirrorJson(
            baseUrl = snapshot.baseUrl,
            accountId = snapshot.accountId,
            endpointId = snapshot.endpointId,
            expiresAt = snapshot.expiresAt,
            refreshExpiresAt = snapshot.refreshExpiresAt,
            authStage = snapshot.authStage.wireValue,
            displayName = snapshot.displayName,
            phoneNumber = snapshot.phoneNumber,
            avatarUrl = snapshot.avatarUrl,
            gender = snapshot.gender,
            birthDate = snapshot.birthDate,
            authProvider = snapshot.authProvider,
            productProfileStatus = snapshot.productProfileStatus,
            productProfileStatusSource = snapshot.productProfileStatusSource(),
            sessionId = snapshot.sessionId,
            installationId = snapshot.installationId,
            sessionClass = snapshot.sessionClass,
            identityDomain = snapshot.identityDomain,
            productId = snapshot.productId,
            appId = snapshot.appId,
            accessMode = snapshot.accessMode,
            assuranceLevel = snapshot.assuranceLevel,
            assuranceFirstFactor = snapshot.assuranceFirstFactor,
            tokenType = snapshot.tokenType,
            sameClassSessionReplaced = snapshot.sameClassSessionReplaced,
            registrationStatus = snapshot.registrationStatus,
            expiresIn = snapshot.expiresIn,
        )
    }

    /**
     * Only accountId is required; every other selection field may be absent and becomes null.
     */
    fun parseActiveSpaceSelection(rawJson: String): NativeActiveSpaceSelection {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeActiveSpaceSelection(
            accountId = requireString(json, "accountId"),
            activeSpaceId = json.string("activeSpaceId"),
            activeSpaceType = json.string("activeSpaceType"),
            relationshipType = json.string("relationshipType"),
            relationshipLabel = json.string("relationshipLabel"),
            switchedAt = json.string("switchedAt"),
            relationshipLifecycle = json.obj("relationshipLifecycle")?.let(::readRelationshipLifecycle),
        )
    }

    /**
     * The regex requires the exact yyyy-MM-dd shape, so "2024-1-5" fails. LocalDate.parse then
     * rejects impossible dates such as "2023-02-30".
     */
    private fun requirePelvaniaProductProfileBirthDate(value: String) {
        require(Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) {
            "Pelvania product profile birth_date is invalid"
        }
        val date = runCatching {
            LocalDate.parse(value)
        }.getOrElse {
            throw IllegalArgumentException("Pelvania product profile birth_date is invalid")
        }
        // The accepted range runs from 1900-01-01 to today in UTC, both ends inclusive.
        require(date >= LocalDate.of(1900, 1, 1)) {
            "Pelvania product profile birth_date is invalid"
        }
        // "Today" is taken in UTC, so near midnight it can be a day ahead of or behind the
        // device's local date.
        require(!date.isAfter(LocalDate.now(ZoneOffset.UTC))) {
            "Pelvania product profile birth_date is invalid"
        }
    }
}
