/*
 * Converts JSON response text from the auth, profile, space, call, co-reading, device pairing,
 * relationship, pet diary and agent tool confirmation endpoints into typed models, and writes
 * session snapshots back out as JSON. Public parse methods build a SimpleJsonObject from the text
 * and hand nested objects to private readers. Those readers check presence, types, ranges, allowed
 * values and sometimes exact key sets, and they throw, mostly IllegalArgumentException, at the
 * first broken rule. Session parsing splits on the auth provider: the platform_native_account path
 * takes a single session token, forbids refresh tokens and validates a fixed block of session
 * metadata, while other providers take an access and refresh token pair. Two builders share one
 * field layout: a token-free mirror kept in snapshot.rawJson and a token-bearing form for storage.
 * The class has no fields, so its calls need no set order.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonBoolean
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

// Turns raw JSON responses for sign-in, verified sessions, product profiles and active spaces
// into the app's auth models.
class NativeAuthResponseParser {
    /**
     * The root object is itself the challenge, unlike the password login path, where the challenge
     * sits under a nested "challenge" key.
     */
    fun parseOtpChallenge(rawJson: String): NativeOtpChallenge {
        return readChallenge(SimpleJsonObject.parse(rawJson))
    }

    /**
     * Returns either an MFA challenge or a full verified session. The MFA branch is chosen only
     * when the root requiresMfa flag reads true. Every other response is handed whole to
     * parseVerifiedSession, so it must meet all of the session rules.
     */
    fun parsePasswordLoginResult(
        rawJson: String,
        baseUrl: String,
        fallbackPhoneNumber: String,
        currentSession: NativeAuthSessionSnapshot? = null,
    ): NativePasswordLoginResult {
        val json = SimpleJsonObject.parse(rawJson)
        // When MFA is required, a missing "challenge" object throws at once instead of falling
        // through to session parsing. Falling through would fail later with a less specific token
        // error.
        if (json.boolean("requiresMfa")) {
            return NativePasswordLoginResult.RequiresMfa(
                challenge = readChallenge(json.obj("challenge")
                    ?: throw IllegalArgumentException("challenge is required")),
            )
        }
        // The raw text is passed on and parsed a second time inside parseVerifiedSession.
        // fallbackDisplayName is not forwarded here, so it stays at its null default on this path.
        return NativePasswordLoginResult.Session(
            parseVerifiedSession(
                rawJson = rawJson,
                baseUrl = baseUrl,
                fallbackPhoneNumber = fallbackPhoneNumber,
                currentSession = currentSession,
            )
        )
    }

    /**
     * Builds a session snapshot in stages. It first decides the auth provider, then picks the
     * token keys for that provider, then reads the ids and expiry fields and resolves the auth
     * stage. For native accounts it validates the session metadata block. Profile fields are
     * merged from the response, the caller's fallbacks and currentSession. The snapshot keeps the
     * tokens in typed fields, but its rawJson is a redacted mirror built without them.
     */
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
        // A response counts as canonical when the session object holds "session_token", the root
        // holds "registration_status" or "account_auth_stage", and the root has no "baseUrl". A
        // canonical response is forced onto the platform_native_account provider whatever its
        // authProvider fields say.
        val canonicalNativeResponse = isCanonicalNativeResponse(json, session)
        val authProvider = if (canonicalNativeResponse) {
            "platform_native_account"
        } else {
            // For non-canonical responses the provider comes from explicit fields, then from
            // currentSession, and finally from the "native_auth" default. The result may still be
            // "platform_native_account" if a field names it.
            readAuthProvider(json, currentSession)
        }
        val isPlatformNativeAccount = authProvider == "platform_native_account"
        // Native account sessions take the token from sessionToken or session_token, at the root
        // first and then in the session object. Other providers take accessToken or access_token
        // from the root, then from the tokens object. A blank value counts as missing.
        val accessToken = if (isPlatformNativeAccount) {
            requireFirstString(json, arrayOf("sessionToken", "session_token"), session)
        } else {
            requireFirstString(json, arrayOf("accessToken", "access_token"), tokens)
        }
        if (isPlatformNativeAccount) {
            // The range is inclusive, so a 32-character token passes and a 31-character token or a
            // 4097-character token throws.
            require(accessToken.length in 32..4096) {
                "Pelvania native session token length is invalid"
            }
        }
        val refreshToken: String
        if (isPlatformNativeAccount) {
            // Any refresh token key is rejected in either spelling at the root, under tokens or
            // under session. The `!= true` form lets a missing tokens or session object pass this
            // check rather than fail it.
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
            // Access-token spellings are rejected at the root and in the session object. This
            // keeps the session token as the only credential a native account response can carry.
            // The tokens object is not examined for this key.
            require(
                !json.has("accessToken") &&
                    !json.has("access_token") &&
                    session?.has("accessToken") != true &&
                    session?.has("access_token") != true
            ) {
                "Pelvania native Account sessions must not contain an access token alias"
            }
            // Native account sessions carry an empty refresh token. The storage builder then
            // writes refreshToken as null for this provider instead of this empty string.
            refreshToken = ""
        } else {
            refreshToken = requireFirstString(json, arrayOf("refreshToken", "refresh_token"), tokens)
        }
        // Reads the root first, then the account object. Because the keys include accountId,
        // requireFirstString also falls back to the account object's "id" field. For example,
        // {"account":{"id":"u1"}} yields "u1".
        val accountId = requireFirstString(json, arrayOf("accountId", "account_id"), account)
        // The endpoint id is read from the root first, then from the session object, for both
        // providers.
        val endpointId = requireFirstString(json, arrayOf("endpointId", "endpoint_id"), session)
        // The nested lookup source differs by provider: the session object for native accounts,
        // the tokens object for the others. The root is always checked before either.
        val expiresAt = requireFirstString(
            json,
            arrayOf("expiresAt", "expires_at"),
            nested = if (isPlatformNativeAccount) session else tokens,
        )
        // Native sessions have no refresh expiry. The empty string is later dropped from both JSON
        // forms by the isNotBlank filter on refreshExpiresAt.
        val refreshExpiresAt = if (isPlatformNativeAccount) {
            ""
        } else {
            requireFirstString(json, arrayOf("refreshExpiresAt", "refresh_expires_at"), tokens)
        }
        // The stage is resolved before the metadata block because the metadata reader cross-checks
        // account_auth_stage against it.
        val authStage = readAuthStage(json)
        // Metadata validation runs only for native accounts, and any failed rule there aborts the
        // whole parse. For other providers the metadata is null, so the identity and assurance
        // fields of the snapshot stay null.
        val metadata = if (isPlatformNativeAccount) {
            readPelvaniaNativeMetadata(
                json = json,
                session = session,
                accountId = accountId,
                endpointId = endpointId,
                sessionExpiresAt = expiresAt,
                authStage = authStage,
                canonicalResponse = canonicalNativeResponse,
            )
        } else {
            null
        }
        // The first non-blank candidate wins and is trimmed: the account camelCase key, then
        // snake_case, then the caller's fallback, then the previous session. For example, an
        // account displayName of "  " with a fallback of " Ann " gives "Ann".
        val displayName = firstNonBlank(
            account?.string("displayName"),
            account?.string("display_name"),
            fallbackDisplayName,
            currentSession?.displayName,
        )
        // The same precedence applies, but the caller's fallbackPhoneNumber is always supplied.
        // currentSession is reached only when that fallback is blank too.
        val phoneNumber = firstNonBlank(
            account?.string("phoneNumber"),
            account?.string("phone_number"),
            fallbackPhoneNumber,
            currentSession?.phoneNumber,
        )
        // The avatar has no caller-supplied fallback, so an account object without an avatar keeps
        // the previous session's value.
        val avatarUrl = firstNonBlank(
            account?.string("avatarUrl"),
            account?.string("avatar_url"),
            currentSession?.avatarUrl,
        )
        // Only the single key "gender" is read from the account, before falling back to the
        // previous session.
        val gender = firstNonBlank(
            account?.string("gender"),
            currentSession?.gender,
        )
        val birthDate = firstNonBlank(
            account?.string("birthDate"),
            account?.string("birth_date"),
            currentSession?.birthDate,
        )
        // The product profile status is taken from the response only when
        // productProfileStatusSource is "bff". Otherwise it is null, even when a status field is
        // present.
        val productProfileStatus = readProductProfileStatus(json, authProvider)
        val productProfileStatusSource = readProductProfileStatusSource(json)
        // The mirror receives everything except the access and refresh tokens. This JSON becomes
        // the snapshot's rawJson, so a snapshot's raw text never carries the credentials.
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
        // For native accounts, sessionId, installationId and sessionClass come from the validated
        // metadata. For other providers each is taken from the root camelCase key, then the root
        // snake_case key, then the session object's snake_case key, and each may end up null. The
        // remaining metadata fields stay null for non-native providers.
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
            rawJson = redactedMirrorJson,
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

    /**
     * Validates a product profile response against strict key rules and merges it into
     * currentSession with copy. Only displayName, avatarUrl, gender, birthDate,
     * productProfileStatus and rawJson change, while tokens, ids and expiry are kept. The
     * account_id must match the current session, so a response for another account can never be
     * merged in.
     */
    fun parseProductProfileSession(
        rawJson: String,
        currentSession: NativeAuthSessionSnapshot,
        avatarMediaKeyUrlResolver: ((String) -> String?)? = null,
        authoritativeReadBack: Boolean = true,
    ): NativeAuthSessionSnapshot {
        val json = SimpleJsonObject.parse(rawJson)
        // A missing or non-object "profile" fails here, before the root key-set comparison below
        // runs.
        val profile = json.obj("profile") ?: throw IllegalArgumentException("profile is required")
        // The root key set must equal PELVANIA_PRODUCT_PROFILE_RESPONSE_FIELDS exactly, so one
        // extra or one missing root field rejects the whole response.
        require(json.keys() == PELVANIA_PRODUCT_PROFILE_RESPONSE_FIELDS) {
            "Pelvania product profile response contains unknown or missing root fields"
        }
        // Forbidden names are searched in both the root and the nested profile, and every hit is
        // listed in the error message.
        val forbiddenResponseFields = PELVANIA_PRODUCT_PROFILE_FORBIDDEN_RESPONSE_FIELDS.filter { field ->
            json.has(field) || profile.has(field)
        }
        require(forbiddenResponseFields.isEmpty()) {
            "Pelvania product profile response contains forbidden fields: ${forbiddenResponseFields.joinToString(", ")}"
        }
        // Profile keys must be a subset of the allowed set. Unlike the root, the profile may omit
        // allowed keys.
        require(profile.keys().all { key -> key in PELVANIA_PRODUCT_PROFILE_FIELDS }) {
            "Pelvania product profile response contains unknown profile fields"
        }
        // The comparison is exact, with no trimming, so " u1" does not match "u1".
        require(json.requiredString("account_id") == currentSession.accountId) {
            "Pelvania product profile account does not match the auth session"
        }
        // The product id must equal the one fixed literal in this check, and anything else throws.
        require(json.requiredString("product_id") == "pelvania") {
            "Pelvania product profile product_id is invalid"
        }
        // fromWire returning null throws the "required" error, so an unknown status string is
        // treated the same as a missing one.
        val resolvedProductProfileStatus = NativeProductProfileStatus.fromWire(
            json.requiredString("profile_status")
        ) ?: throw IllegalArgumentException("profile_status is required")
        // nickname may be null here. The length check runs only when the key exists, and the limit
        // is 80 characters inclusive.
        val nickname = profile.string("nickname")
        require(!profile.has("nickname") || profile.requiredString("nickname").length <= 80) {
            "Pelvania product profile nickname is too long"
        }
        // The avatar media key is limited to 256 characters inclusive and is later passed to the
        // optional resolver.
        val avatarMediaKey = profile.string("avatar_media_key")
        require(!profile.has("avatar_media_key") || profile.requiredString("avatar_media_key").length <= 256) {
            "Pelvania product profile avatar_media_key is too long"
        }
        // An absent "sex" key and an explicit null both end up as null. Any other value must be in
        // PELVANIA_PRODUCT_PROFILE_SEX_VALUES.
        val sex = if (profile.has("sex")) {
            // An explicit JSON null is accepted and gives null, the same as an absent key.
            profile.requiredNullableString("sex")
        } else {
            null
        }
        require(sex == null || sex in PELVANIA_PRODUCT_PROFILE_SEX_VALUES) {
            "Pelvania product profile sex is invalid"
        }
        // birth_date follows the same absent-or-null rule as sex, and only a non-null string is
        // validated below.
        val birthDate = if (profile.has("birth_date")) {
            profile.requiredNullableString("birth_date")
        } else {
            null
        }
        // A null birth date skips validation, so clearing the date is allowed.
        birthDate?.let(::requirePelvaniaProductProfileBirthDate)
        // profile_version is checked only for being readable as a string, and its value is
        // discarded.
        if (profile.has("profile_version")) {
            profile.requiredString("profile_version")
        }
        // When present, updated_at must parse as an ISO-8601 instant. Any parse failure is turned
        // into a require failure.
        if (profile.has("updated_at")) {
            val updatedAt = profile.requiredString("updated_at")
            require(runCatching { Instant.parse(updatedAt) }.isSuccess) {
                "Pelvania product profile updated_at is invalid"
            }
        }
        // A COMPLETE status adds three requirements: a non-null nickname, and present
        // profile_version and updated_at fields.
        if (resolvedProductProfileStatus == NativeProductProfileStatus.COMPLETE) {
            require(nickname != null) {
                "Pelvania product profile nickname is required for completion"
            }
            profile.requiredString("profile_version")
            profile.requiredString("updated_at")
        }
        // The avatar URL is non-null only when both a media key and a resolver exist and the
        // resolver returns a value. In every other case the copied session's avatarUrl becomes
        // null.
        val avatarUrl = avatarMediaKey?.let { mediaKey ->
            avatarMediaKeyUrlResolver?.invoke(mediaKey)
        }
        // A non-authoritative read-back leaves the status null and sets no status source, so the
        // snapshot does not claim a server-confirmed status.
        val productProfileStatusForMirror = if (authoritativeReadBack) {
            resolvedProductProfileStatus
        } else {
            null
        }
        // copy keeps every field not named here from currentSession, including tokens. The mirror
        // below is rebuilt from the merged values, so rawJson matches the updated fields.
        return currentSession.copy(
            displayName = nickname,
            avatarUrl = avatarUrl,
            gender = sex,
            birthDate = birthDate,
            productProfileStatus = productProfileStatusForMirror,
            rawJson = buildRedactedMirrorJson(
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
     * Produces the credential-bearing form of the snapshot, with the access token and, for
     * non-native providers, the refresh token. The status source comes from the snapshot's own
     * productProfileStatusSource().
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
     * Produces the same layout as the mirror built during parsing, with no tokens. It is the
     * output to use wherever credentials must not appear.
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
     * accountId is the only required field. Every other field is nullable, and the lifecycle is
     * parsed only when an object is present.
     */
    fun parseActiveSpaceSelection(rawJson: String): NativeActiveSpaceSelection {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeActiveSpaceSelection(
            accountId = json.requireString("accountId"),
            activeSpaceId = json.string("activeSpaceId"),
            activeSpaceType = json.string("activeSpaceType"),
            relationshipType = json.string("relationshipType"),
            relationshipLabel = json.string("relationshipLabel"),
            switchedAt = json.string("switchedAt"),
            relationshipLifecycle = json.obj("relationshipLifecycle")?.let(::readRelationshipLifecycle),
        )
    }

    /**
     * Checks a birth date in three steps: the exact textual shape, then a real calendar date, then
     * a range bounded below by a fixed year-1900 floor and above by today.
     */
    private fun requirePelvaniaProductProfileBirthDate(value: String) {
        // The regex forces a four-digit year and two-digit month and day. LocalDate.parse alone
        // would also accept signed, longer years.
        require(Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) {
            "Pelvania product profile birth_date is invalid"
        }
        // Shape alone does not make a real date. The parse rejects values such as month 02 day 30,
        // and that failure is rethrown with the same message as the other checks.
        val date = runCatching {
            LocalDate.parse(value)
        }.getOrElse {
            throw IllegalArgumentException("Pelvania product profile birth_date is invalid")
        }
        require(date >= LocalDate.of(1900, 1, 1)) {
            "Pelvania product profile birth_date is invalid"
        }
        // Today is taken in UTC, so a birth date equal to the current UTC date passes and the next
        // day fails.
        require(!date.isAfter(LocalDate.now(ZoneOffset.UTC))) {
            "Pelvania product profile birth_date is invalid"
        }
    }

    /**
     * The id is accepted under three spellings, and displayName is required. Every optional field
     * goes through firstNonBlank, so blank values become null and the others are trimmed.
     */
    fun parseAccountProfile(rawJson: String): NativeAccountProfile {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeAccountProfile(
            id = requireFirstString(json, arrayOf("id", "accountId", "account_id")),
            displayName = requireFirstString(json, arrayOf("displayName", "display_name")),
            phoneNumber = firstNonBlank(json.string("phoneNumber"), json.string("phone_number")),
            avatarUrl = firstNonBlank(json.string("avatarUrl"), json.string("avatar_url")),
            gender = firstNonBlank(json.string("gender")),
            birthDate = firstNonBlank(json.string("birthDate"), json.string("birth_date")),
            locale = firstNonBlank(json.string("locale")),
            timezone = firstNonBlank(json.string("timezone")),
            status = firstNonBlank(json.string("status")),
            onboardingStatus = firstNonBlank(json.string("onboardingStatus"), json.string("onboarding_status")),
            activeSpaceId = firstNonBlank(json.string("activeSpaceId"), json.string("active_space_id")),
            createdAt = firstNonBlank(json.string("createdAt"), json.string("created_at")),
            updatedAt = firstNonBlank(json.string("updatedAt"), json.string("updated_at"))
        )
    }

    /**
     * Every field is required. callRingingTimeoutSec must be an integer from 1 up to
     * Int.MAX_VALUE, so 0 throws.
     */
    fun parseAccountPreferences(rawJson: String): NativeAccountPreferences {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeAccountPreferences(
            accountId = json.requireString("accountId"),
            notificationsEnabled = json.requireBoolean("notificationsEnabled"),
            callsEnabled = json.requireBoolean("callsEnabled"),
            callRingingTimeoutSec = json.requirePositiveInt("callRingingTimeoutSec"),
            updatedAt = json.requireString("updatedAt")
        )
    }

    /**
     * Core ids, status and timestamps are required. The rtcContext object is optional, but when
     * present every field in it is required. Participants default to what objectList yields when
     * the key is absent.
     */
    fun parseCallSession(rawJson: String): NativeCallSession {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCallSession(
            id = json.requireString("id"),
            spaceId = json.requireString("spaceId"),
            initiatorAccountId = json.requireString("initiatorAccountId"),
            mediaMode = json.requireString("mediaMode"),
            status = json.requireString("status"),
            rtcRoomId = json.requireString("rtcRoomId"),
            rtcContext = json.obj("rtcContext")?.let(::readRtcContext),
            activitySessionId = json.string("activitySessionId"),
            ringTargets = json.stringList("ringTargets"),
            participants = json.objectList("participants").map(::readCallParticipant),
            handledByEndpointId = json.string("handledByEndpointId"),
            startedAt = json.string("startedAt"),
            createdAt = json.requireString("createdAt"),
            updatedAt = json.requireString("updatedAt"),
            endedAt = json.string("endedAt")
        )
    }

    /**
     * The draft card is optional, but when present it is validated fully by
     * readCoReadingDraftCard.
     */
    fun parseCoReadingSnapshot(rawJson: String): NativeCoReadingSnapshot {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingSnapshot(
            spaceId = json.requireString("spaceId"),
            draftCard = json.obj("draftCard")?.let(::readCoReadingDraftCard)
        )
    }

    /**
     * The root object is the session itself and is read with the older, lenient session reader.
     */
    fun parseCoReadingSession(rawJson: String): NativeCoReadingSession {
        return readCoReadingSession(SimpleJsonObject.parse(rawJson))
    }

    /**
     * A response without a "card" object throws. When present, the card goes through the canonical
     * card checks.
     */
    fun parseCoReadingCanonicalCardMutationResponse(rawJson: String): NativeCoReadingCanonicalCardMutationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingCanonicalCardMutationResponse(
            card = (json.obj("card") ?: throw IllegalArgumentException("card is required"))
                .let(::readCoReadingCanonicalCard)
        )
    }

    /**
     * The session is required and the card is optional, and both go through the canonical readers.
     */
    fun parseCoReadingCanonicalSessionMutationResponse(
        rawJson: String
    ): NativeCoReadingCanonicalSessionMutationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingCanonicalSessionMutationResponse(
            session = (json.obj("session") ?: throw IllegalArgumentException("session is required"))
                .let(::readCoReadingCanonicalSession),
            card = json.obj("card")?.let(::readCoReadingCanonicalCard)
        )
    }

    /**
     * The session is parsed first because its contentVersionRef and effectiveAt serve as fallbacks
     * when the content lacks its own version ref or timestamps.
     */
    fun parseCoReadingCanonicalSessionContentResponse(
        rawJson: String
    ): NativeCoReadingCanonicalSessionContentResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val session = json.obj("session")?.let(::readCoReadingCanonicalSession)
            ?: throw IllegalArgumentException("session is required")
        return NativeCoReadingCanonicalSessionContentResponse(
            session = session,
            content = readCoReadingCanonicalFullContent(
                json,
                fallbackVersionRef = session.contentVersionRef,
                fallbackTimestamp = session.effectiveAt
            )
        )
    }

    /**
     * Both the take and the session are required and are extracted before either one is read.
     */
    fun parseCoReadingCanonicalTakeMutationResponse(
        rawJson: String
    ): NativeCoReadingCanonicalTakeMutationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val takeJson = json.obj("take") ?: throw IllegalArgumentException("take is required")
        val sessionJson = json.obj("session") ?: throw IllegalArgumentException("session is required")
        return NativeCoReadingCanonicalTakeMutationResponse(
            take = takeJson.readCoReadingCanonicalTake(),
            session = readCoReadingCanonicalSession(sessionJson)
        )
    }

    /**
     * The session is required, while the card and the work reference are each optional.
     */
    fun parseCoReadingCanonicalCompleteResponse(
        rawJson: String
    ): NativeCoReadingCanonicalCompleteResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeCoReadingCanonicalCompleteResponse(
            session = (json.obj("session") ?: throw IllegalArgumentException("session is required"))
                .let(::readCoReadingCanonicalSession),
            card = json.obj("card")?.let(::readCoReadingCanonicalCard),
            work = json.obj("work")?.readCoReadingWorkReference()
        )
    }

    /**
     * The challenge id, endpoint id, expiry and nested device object are all required.
     */
    fun parseDevicePairingPreview(rawJson: String): NativeDevicePairingPreview {
        val json = SimpleJsonObject.parse(rawJson)
        val deviceJson = json.obj("device") ?: throw IllegalArgumentException("device is required")
        return NativeDevicePairingPreview(
            challengeId = json.requireString("challengeId"),
            endpointId = json.requireString("endpointId"),
            device = readDeviceDescriptor(deviceJson),
            expiresAt = json.requireString("expiresAt")
        )
    }

    /**
     * Only id is required. binding and idempotency are parsed only when present as objects.
     */
    fun parseDevicePairingResponse(rawJson: String): NativeDevicePairingResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeDevicePairingResponse(
            id = json.requireString("id"),
            accountId = json.string("accountId"),
            type = json.string("type"),
            platform = json.string("platform"),
            displayName = json.string("displayName"),
            websocketStatus = json.string("websocketStatus"),
            createdAt = json.string("createdAt"),
            updatedAt = json.string("updatedAt"),
            hardwareModel = json.string("hardwareModel"),
            firmwareVersion = json.string("firmwareVersion"),
            resourceBundleVersion = json.string("resourceBundleVersion"),
            lastSeenAt = json.string("lastSeenAt"),
            connectionModes = json.stringList("connectionModes"),
            binding = json.obj("binding")?.let(::readDeviceBinding),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * accepted is tri-state: null when the key is absent, otherwise the boolean read from it.
     */
    fun parseRelationshipInvitationCreateResponse(
        rawJson: String
    ): NativeRelationshipInvitationCreateResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationCreateResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            code = json.string("code"),
            accepted = if (json.has("accepted")) json.boolean("accepted") else null,
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * The invitation and the candidate objects are both required.
     */
    fun parseRelationshipInvitationPreviewResponse(
        rawJson: String
    ): NativeRelationshipInvitationPreviewResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        val candidateJson = json.obj("candidate") ?: throw IllegalArgumentException("candidate is required")
        return NativeRelationshipInvitationPreviewResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            candidate = readRelationshipInvitationPreviewCandidate(candidateJson)
        )
    }

    /**
     * The invitation is required. Deliveries are mapped one by one, and idempotency is optional.
     */
    fun parseRelationshipInvitationClaimResponse(
        rawJson: String
    ): NativeRelationshipInvitationClaimResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationClaimResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            notificationDeliveries = json.objectList("notificationDeliveries")
                .map(::readRelationshipNotificationDelivery),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    fun parseDeviceEndpointList(rawJson: String): List<NativeDeviceEndpoint> {
        // The response is a bare array, so it is wrapped in an object to reuse objectList.
        val json = SimpleJsonObject.parse("""{"devices":$rawJson}""")
        // Each element goes through readDeviceEndpoint, which requires nearly every field, so one
        // incomplete device fails the whole list.
        return json.objectList("devices").map(::readDeviceEndpoint)
    }

    /**
     * Each list element is an invitation object with added participant fields, read together.
     */
    fun parseRelationshipInvitationListResponse(rawJson: String): List<NativeRelationshipInvitationParticipant> {
        val json = SimpleJsonObject.parse(rawJson)
        return json.objectList("invitations").map(::readRelationshipInvitationParticipant)
    }

    /**
     * The setup object is read from the root, not from inside the invitation, and may be absent.
     */
    fun parseRelationshipInvitationDetailResponse(rawJson: String): NativeRelationshipInvitationDetail {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return readRelationshipInvitationDetail(invitationJson, json.obj("setup"))
    }

    /**
     * The invitation is required. Setup and space are optional objects, and the three lists are
     * mapped element by element.
     */
    fun parseRelationshipInvitationConfirmResponse(
        rawJson: String
    ): NativeRelationshipInvitationConfirmResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationConfirmResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            setup = json.obj("setup")?.let(::readRelationshipBindingSetup),
            space = json.obj("space")?.let(::readAuthSpace),
            members = json.objectList("members").map(::readAuthSpaceMember),
            activeSpaceUpdates = json.objectList("activeSpaceUpdates")
                .map(::readRelationshipActiveSpaceUpdate),
            notificationDeliveries = json.objectList("notificationDeliveries")
                .map(::readRelationshipNotificationDelivery),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * This shape is like the confirm response but has no space, members or active-space updates.
     */
    fun parseRelationshipInvitationDecisionResponse(
        rawJson: String
    ): NativeRelationshipInvitationDecisionResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val invitationJson = json.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationDecisionResponse(
            schemaVersion = json.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            setup = json.obj("setup")?.let(::readRelationshipBindingSetup),
            notificationDeliveries = json.objectList("notificationDeliveries")
                .map(::readRelationshipNotificationDelivery),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * The setup is required. Readiness entries each need a sourcePet, and the proposal and
     * disposition are optional.
     */
    fun parseRelationshipBindingSetupResponse(
        rawJson: String
    ): NativeRelationshipBindingSetupResponse {
        val json = SimpleJsonObject.parse(rawJson)
        val setupJson = json.obj("setup") ?: throw IllegalArgumentException("setup is required")
        return NativeRelationshipBindingSetupResponse(
            schemaVersion = json.string("schemaVersion"),
            setup = readRelationshipBindingSetup(setupJson),
            participantReadiness = json.objectList("participantReadiness")
                .map(::readRelationshipBindingParticipantReadiness),
            finalConfirmationBlockers = json.stringList("finalConfirmationBlockers"),
            proposal = json.obj("proposal")?.let(::readRelationshipPetProposalVersion),
            ownSourceDisposition = json.obj("ownSourceDisposition")
                ?.let(::readRelationshipPetSourceDisposition),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
        )
    }

    /**
     * The root object is the proposal itself, checked by the shared reader.
     */
    fun parseRelationshipPetProposalVersion(rawJson: String): NativeRelationshipPetProposalVersion {
        return readRelationshipPetProposalVersion(SimpleJsonObject.parse(rawJson))
    }

    /**
     * The root object is the disposition itself.
     */
    fun parseRelationshipPetSourceDisposition(
        rawJson: String
    ): NativeRelationshipPetSourceDisposition {
        return readRelationshipPetSourceDisposition(SimpleJsonObject.parse(rawJson))
    }

    /**
     * Unlike the other relationship responses, idempotency is required here. The proposal version
     * must be a positive integer.
     */
    fun parseRelationshipBindingActivationResponse(
        rawJson: String
    ): NativeRelationshipBindingActivationResponse {
        val json = SimpleJsonObject.parse(rawJson)
        return NativeRelationshipBindingActivationResponse(
            schemaVersion = json.string("schemaVersion"),
            setupId = json.requireString("setupId"),
            proposalVersion = json.requirePositiveInt("proposalVersion"),
            newRelationshipSpaceId = json.requireString("newRelationshipSpaceId"),
            relationshipPetId = json.requireString("relationshipPetId"),
            activatedAt = json.requireString("activatedAt"),
            idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay)
                ?: throw IllegalArgumentException("idempotency is required")
        )
    }

    /**
     * The root object is the capability snapshot, which has its own allowed-key and schema checks.
     */
    fun parseRelationshipCapabilitySnapshot(rawJson: String): NativeRelationshipCapabilitySnapshot {
        return readRelationshipCapabilitySnapshot(SimpleJsonObject.parse(rawJson))
    }

    // The raw JSON is a top-level array, so it is wrapped in an object to be read as a field.
    fun parseSpaceMemberList(rawJson: String): List<NativeAuthSpaceMember> =
        SimpleJsonObject.parse("""{"members":$rawJson}""").objectList("members").map(::readAuthSpaceMember)

    /**
     * This response has the same outer shape as the create response without the code and accepted
     * fields.
     */
    fun parseRelationshipInvitationActionResponse(
        rawJson: String,
    ): NativeRelationshipInvitationActionResponse {
        val root = SimpleJsonObject.parse(rawJson)
        val invitationJson = root.obj("invitation") ?: throw IllegalArgumentException("invitation is required")
        return NativeRelationshipInvitationActionResponse(
            schemaVersion = root.string("schemaVersion"),
            invitation = readRelationshipInvitation(invitationJson),
            idempotency = root.obj("idempotency")?.let(::readIdempotencyReplay),
        )
    }

    /**
     * The strictest response in the class: exact key sets at three levels, a fixed schema version,
     * a fixed scope type, exactly two participants and a strict boolean for replayed.
     */
    fun parseRelationshipUnpairResponse(rawJson: String): NativeRelationshipUnpairResponse {
        val root = SimpleJsonObject.parse(rawJson)
        // Presence is checked before the key-set equality so that a missing field reports which
        // one is missing instead of the generic message.
        require(root.has("schemaVersion")) { "schemaVersion is required" }
        require(root.has("relationshipLifecycleContext")) { "relationshipLifecycleContext is required" }
        require(root.has("idempotency")) { "idempotency is required" }
        // Set equality rejects both extra and missing root keys in a single comparison.
        require(
            root.keys() == setOf(
                "schemaVersion",
                "relationshipLifecycleContext",
                "idempotency",
            ),
        ) { "relationship unpair response contains unexpected fields" }
        val schemaVersion = root.requireString("schemaVersion")
        // Only the single literal schema version is accepted, and any other value throws with the
        // value in the message.
        require(schemaVersion == "relationship-unpair.v1") {
            "Unsupported relationship unpair schemaVersion: $schemaVersion"
        }
        val lifecycleJson = root.obj("relationshipLifecycleContext")
            ?: throw IllegalArgumentException("relationshipLifecycleContext is required")
        // The lifecycle object must have exactly these six keys, and the order of keys does not
        // matter.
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
        // The idempotency object may have only key and replayed.
        require(idempotencyJson.keys() == setOf("key", "replayed")) {
            "relationship unpair idempotency contains unexpected fields"
        }
        // Participant ids are trimmed before the checks, so ["a", " a "] becomes two equal ids and
        // fails the distinctness test. endedAt is validated as an instant, but the original string
        // is stored.
        val relationshipLifecycleContext = NativeRelationshipLifecycleContext(
            relationId = lifecycleJson.requireString("relationId"),
            relationshipPairKey = lifecycleJson.requireString("relationshipPairKey"),
            scopeType = lifecycleJson.requireString("scopeType").also {
                // The scope type must equal "RELATION" exactly, so a lowercase spelling throws.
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
            endedByAccountId = lifecycleJson.requireString("endedByAccountId"),
            endedAt = lifecycleJson.requireString("endedAt").also { endedAt ->
                runCatching { Instant.parse(endedAt) }
                    .getOrElse { throw IllegalArgumentException("endedAt must be an ISO-8601 instant") }
            },
        )
        // replayed uses strictBoolean here, so a value that is not a JSON boolean throws. This is
        // tighter than readIdempotencyReplay.
        return NativeRelationshipUnpairResponse(
            schemaVersion = schemaVersion,
            relationshipLifecycleContext = relationshipLifecycleContext,
            idempotency = NativeIdempotencyReplay(
                key = idempotencyJson.requireString("key"),
                replayed = idempotencyJson.strictBoolean("replayed")
                    ?: throw IllegalArgumentException("replayed must be a boolean"),
            ),
        )
    }

    /**
     * The root object is the space itself.
     */
    fun parseCurrentSpace(rawJson: String): NativeAuthSpace =
        readAuthSpace(SimpleJsonObject.parse(rawJson))

    /**
     * The key set must be exact. Days must be unique, each day must lie in the response month, and
     * the timezone and week start are fixed literals.
     */
    fun parsePetDiaryCalendar(rawJson: String): NativePetDiaryCalendar {
        val root = SimpleJsonObject.parse(rawJson)
        root.requirePetDiaryKeys(required = setOf("month", "timezone", "weekStartsOn", "days"), allowed = setOf("month", "timezone", "weekStartsOn", "days"), label = "PetDiaryCalendar")
        val month = requirePetDiaryMonth(root.requiredString("month"))
        val days = root.requiredPetDiaryObjectList("days")
            .map(::readPetDiaryDayState)
        // Duplicate dates are detected by comparing the distinct count with the full count, so two
        // entries for the same date throw.
        require(days.map(NativePetDiaryDayState::diaryProductDate).distinct().size == days.size) {
            "PetDiaryCalendar.days must contain unique dates"
        }
        // A prefix test ties each day to the month. With month "YYYY-05", every day must start
        // with "YYYY-05-". The dates are already trimmed by requirePetDiaryDate.
        require(days.all { it.diaryProductDate.startsWith("$month-") }) {
            "PetDiaryCalendar.days must belong to the response month"
        }
        // The timezone must be exactly "Asia/Shanghai", and any other zone id throws.
        val timezone = root.requiredString("timezone").also {
            require(it == "Asia/Shanghai") { "PetDiaryCalendar.timezone must be Asia/Shanghai" }
        }
        // The week start is case-sensitive, so "Sunday" throws.
        val weekStartsOn = root.requiredString("weekStartsOn").also {
            require(it == "sunday") { "PetDiaryCalendar.weekStartsOn must be sunday" }
        }
        return NativePetDiaryCalendar(month = month, timezone = timezone, weekStartsOn = weekStartsOn, days = days)
    }

    /**
     * A day allows at most one relationship card and one private card, in that order. Diary ids
     * must be unique, and every card must carry the response date.
     */
    fun parsePetDiaryDay(rawJson: String): NativePetDiaryDay {
        val root = SimpleJsonObject.parse(rawJson)
        root.requirePetDiaryKeys(required = setOf("diaryProductDate", "items"), allowed = setOf("diaryProductDate", "items"), label = "PetDiaryDay")
        val diaryProductDate = requirePetDiaryDate(root.requiredString("diaryProductDate"))
        val items = root.requiredPetDiaryObjectList("items")
            .map { readPetDiaryCard(it) }
        // Two items is the ceiling because each of the two pet kinds may appear at most once.
        require(items.size <= 2) {
            "PetDiaryDay.items must contain at most one relationship card and one private card"
        }
        // Duplicate diary ids throw even when the cards differ in kind.
        require(items.map(NativePetDiaryCard::diaryId).distinct().size == items.size) {
            "PetDiaryDay.items must contain unique diary ids"
        }
        require(items.count { it.petKind == "relationship" } <= 1) {
            "PetDiaryDay.items must contain at most one relationship card"
        }
        require(items.count { it.petKind == "private" } <= 1) {
            "PetDiaryDay.items must contain at most one private card"
        }
        // Every adjacent pair is checked. A private card may only be followed by another private
        // card, so [private, relationship] fails, while [relationship, private] and a single card
        // pass.
        require(items.zipWithNext().all { (current, next) ->
            current.petKind != "private" || next.petKind == "private"
        }) { "PetDiaryDay.items must order relationship before private" }
        // Both sides are trimmed dates, so the comparison is exact string equality.
        require(items.all { it.diaryProductDate == diaryProductDate }) {
            "PetDiaryDay item date must match the response date"
        }
        return NativePetDiaryDay(diaryProductDate = diaryProductDate, items = items)
    }

    /**
     * Reads a detail response. Its exact keys are the card keys plus weekday and sections. It
     * reuses the card reader, checks section count and visibility for the pet kind, and checks the
     * weekday against the date.
     */
    fun parsePetDiaryDetail(rawJson: String): NativePetDiaryDetail {
        val root = SimpleJsonObject.parse(rawJson)
        root.requirePetDiaryKeys(required = setOf(
                "diaryId",
                "petId",
                "petKind",
                "author",
                "diaryProductDate",
                "weekday",
                "title",
                "sections",
                "hasUnread",
            ), allowed = setOf(
                "diaryId",
                "petId",
                "petKind",
                "author",
                "diaryProductDate",
                "weekday",
                "title",
                "sections",
                "hasUnread",
            ), label = "PetDiaryDetail")
        // Exact-key checking is turned off because the root also holds weekday and sections, which
        // the card's own key set would reject.
        val card = readPetDiaryCard(root, false)
        val sections = root.requiredPetDiaryObjectList("sections")
            .map(::readPetDiarySection)
        // Zero sections or more than two throw before the visibility rules run.
        require(sections.size in 1..2) { "PetDiaryDetail.sections must contain one or two sections" }
        // This runs after the section count check, and each pet kind has its own section rules.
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

    /**
     * The diary id is trimmed and checked as an identifier, and read must be true.
     */
    fun parsePetDiaryReadResponse(rawJson: String): NativePetDiaryReadResponse {
        val root = SimpleJsonObject.parse(rawJson)
        root.requirePetDiaryKeys(required = setOf("diaryId", "read"), allowed = setOf("diaryId", "read"), label = "PetDiaryReadResponse")
        val diaryId = requirePetDiaryIdentifier(root.requiredString("diaryId"), field = "diaryId")
        val read = root.requiredBoolean("read")
        // A false read flag throws, so only a confirmed read produces a result.
        require(read) { "PetDiaryReadResponse.read must be true" }
        return NativePetDiaryReadResponse(diaryId = diaryId, read = read)
    }

    /**
     * The delete acknowledgement must come back true, and the diary id is normalized by trimming.
     */
    fun parsePetDiaryDeleteForMeResponse(rawJson: String): NativePetDiaryDeleteForMeResponse {
        val root = SimpleJsonObject.parse(rawJson)
        root.requirePetDiaryKeys(required = setOf("diaryId", "deletedForMe"), allowed = setOf("diaryId", "deletedForMe"), label = "PetDiaryDeleteForMeResponse")
        val diaryId = requirePetDiaryIdentifier(root.requiredString("diaryId"), field = "diaryId")
        val deletedForMe = root.requiredBoolean("deletedForMe")
        // A false deletedForMe throws rather than returning a negative result.
        require(deletedForMe) { "PetDiaryDeleteForMeResponse.deletedForMe must be true" }
        return NativePetDiaryDeleteForMeResponse(diaryId = diaryId, deletedForMe = deletedForMe)
    }

    /**
     * Checks every field of a feedback response: a closed key set, limited target modules, a
     * two-value feedback type, a positive revision and an instant timestamp.
     */
    fun parsePetDiaryFeedback(rawJson: String): NativePetDiaryFeedback {
        val root = SimpleJsonObject.parse(rawJson)
        root.requirePetDiaryKeys(required = setOf("diaryId", "feedbackType", "targetModules", "revision", "updatedAt"), allowed = setOf("diaryId", "feedbackType", "targetModules", "revision", "updatedAt"), label = "PetDiaryFeedback")
        val targetModules = root.requiredPetDiaryStringList("targetModules")
        // The limit is at most four values with no repeats, so an empty list is allowed.
        require(
            targetModules.size <= 4 &&
                targetModules.distinct().size == targetModules.size,
        ) {
            "PetDiaryFeedback.targetModules must contain at most four unique values"
        }
        // Each module must belong to the PET_DIARY_FEEDBACK_TARGET_MODULES set.
        require(targetModules.all(PET_DIARY_FEEDBACK_TARGET_MODULES::contains)) {
            "PetDiaryFeedback.targetModules contains an unsupported module"
        }
        val feedbackType = root.requiredString("feedbackType")
        // Only "like" and "inaccurate" are accepted, matched case-sensitively.
        require(feedbackType == "like" || feedbackType == "inaccurate") {
            "PetDiaryFeedback.feedbackType is unsupported"
        }
        return NativePetDiaryFeedback(
            diaryId = requirePetDiaryIdentifier(root.requiredString("diaryId"), field = "diaryId"),
            feedbackType = feedbackType,
            targetModules = targetModules,
            revision = root.requiredInt("revision").also { require(it > 0) { "revision must be positive" } },
            updatedAt = requirePetDiaryInstant(root.requiredString("updatedAt"), field = "updatedAt"),
        )
    }

    /**
     * The root object is the projection itself.
     */
    fun parseAgentToolConfirmationProjection(rawJson: String): NativeAgentToolConfirmationProjection =
        readAgentToolConfirmationProjection(SimpleJsonObject.parse(rawJson))

    /**
     * The confirmation is required, the receipt and resolution are optional, and a replayed key
     * must be present.
     */
    fun parseAgentToolConfirmationDecisionResponse(
        rawJson: String,
    ): NativeAgentToolConfirmationDecisionResponse {
        val root = SimpleJsonObject.parse(rawJson)
        val confirmationJson = root.obj("confirmation")
            ?: throw IllegalArgumentException("confirmation is required")
        val decisionReceipt = root.obj("decisionReceipt")?.let(::readAgentToolConfirmationDecisionReceipt)
        val resolution = root.obj("resolution")?.let(::readAgentToolConfirmationResolution)
        // Presence is enforced separately from reading, so a response that omits replayed throws
        // instead of getting whatever boolean() returns for a missing key.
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
     * The challenge id, masked phone and expiry are required. purpose defaults to "login", and the
     * delivery fields are null when there is no delivery object.
     */
    private fun readChallenge(json: SimpleJsonObject): NativeOtpChallenge {
        val delivery = json.obj("delivery")
        return NativeOtpChallenge(
            challengeId = json.requireString("challengeId"),
            purpose = json.string("purpose") ?: "login",
            phoneNumberMasked = json.requireString("phoneNumberMasked"),
            expiresAt = json.requireString("expiresAt"),
            deliveryChannel = delivery?.string("channel"),
            deliveryProvider = delivery?.string("provider"),
            debugOtpCode = json.string("debugOtpCode"),
        )
    }

  /**
   * Only id is required, and every other descriptor field is nullable.
   */
  private fun readDeviceDescriptor(json: SimpleJsonObject) = NativeDeviceDescriptor(
    id = json.requireString("id"),
    accountId = json.string("accountId"),
    platform = json.string("platform"),
    displayName = json.string("displayName"),
    websocketStatus = json.string("websocketStatus"),
    createdAt = json.string("createdAt"),
    updatedAt = json.string("updatedAt"),
  )

  /**
   * The id and endpoint id are required. isPrimaryForSpace is null when absent rather than false.
   */
  private fun readDeviceBinding(json: SimpleJsonObject) = NativeDeviceBinding(
    id = json.requireString("id"),
    endpointId = json.requireString("endpointId"),
    accountId = json.string("accountId"),
    spaceId = json.string("spaceId"),
    alias = json.string("alias"),
    bindingMode = json.string("bindingMode"),
    notificationPolicy = json.string("notificationPolicy"),
    isPrimaryForSpace = json.optionalBoolean("isPrimaryForSpace"),
    status = json.string("status"),
    createdAt = json.string("createdAt"),
    updatedAt = json.string("updatedAt"),
  )

  /**
   * Every field is required except the firmware version, resource bundle version, last-seen time
   * and connection modes.
   */
  private fun readDeviceEndpoint(json: SimpleJsonObject) = NativeDeviceEndpoint(
    id = json.requireString("id"),
    accountId = json.requireString("accountId"),
    type = json.requireString("type"),
    platform = json.requireString("platform"),
    displayName = json.requireString("displayName"),
    websocketStatus = json.requireString("websocketStatus"),
    createdAt = json.requireString("createdAt"),
    updatedAt = json.requireString("updatedAt"),
    hardwareModel = json.requireString("hardwareModel"),
    firmwareVersion = json.string("firmwareVersion"),
    resourceBundleVersion = json.string("resourceBundleVersion"),
    lastSeenAt = json.string("lastSeenAt"),
    connectionModes = json.stringList("connectionModes"),
  )

  /**
   * replayed uses the lenient boolean() reader, unlike the strictBoolean used in the unpair
   * response.
   */
  private fun readIdempotencyReplay(json: SimpleJsonObject) = NativeIdempotencyReplay(
    key = json.requireString("key"),
    replayed = json.boolean("replayed"),
  )

  /**
   * The attempt counts are optional, but when present they must be non-negative integers.
   */
  private fun readRelationshipInvitation(json: SimpleJsonObject) = NativeRelationshipInvitation(
    id = json.requireString("id"),
    inviterAccountId = json.requireString("inviterAccountId"),
    status = json.requireString("status"),
    mode = json.string("mode"),
    targetAccountId = json.string("targetAccountId"),
    relationshipType = json.string("relationshipType"),
    relationshipLabel = json.string("relationshipLabel"),
    attemptCount = json.optionalNonNegativeInt("attemptCount"),
    maxAttempts = json.optionalNonNegativeInt("maxAttempts"),
    issuedAt = json.requireString("issuedAt"),
    expiresAt = json.requireString("expiresAt"),
    updatedAt = json.requireString("updatedAt"),
    inviterEndpointId = json.string("inviterEndpointId"),
    claimedAt = json.string("claimedAt"),
    claimedByAccountId = json.string("claimedByAccountId"),
    claimedByEndpointId = json.string("claimedByEndpointId"),
    confirmedAt = json.string("confirmedAt"),
    decision = json.string("decision"),
    terminalReason = json.string("terminalReason"),
    setupId = json.string("setupId"),
    spaceId = json.string("spaceId"),
  )

  /**
   * continuity must be one of two literals. The proposal version is positive when present, and
   * recovery fields come from an optional manifest object.
   */
  private fun readRelationshipBindingSetup(json: SimpleJsonObject): NativeRelationshipBindingSetup {
    val manifest = json.obj("recoveryManifest")
    val continuity = json.requireString("continuity")
    require(continuity == "first_pairing" || continuity == "reunited_pair") {
      "Unsupported relationship binding continuity: $continuity"
    }
    return NativeRelationshipBindingSetup(
      id = json.requireString("id"),
      invitationId = json.requireString("invitationId"),
      status = json.requireString("status"),
      continuity = continuity,
      previousRelationshipSpaceId = json.string("previousRelationshipSpaceId"),
      participantAccountIds = json.stringList("participantAccountIds"),
      reservationExpiresAt = json.requireString("reservationExpiresAt"),
      finalSetupExpiresAt = json.string("finalSetupExpiresAt"),
      currentProposalVersion = if (json.has("currentProposalVersion")) {
        // A present currentProposalVersion must be a positive integer, so 0 throws rather than
        // becoming null.
        json.requirePositiveInt("currentProposalVersion")
      } else {
        null
      },
      recoveryManifestRevision = manifest?.string("manifestRevision"),
      recoveryOriginRelationshipSpaceId = manifest?.string("originRelationshipSpaceId"),
      recoveryFrozenAt = manifest?.string("frozenAt"),
      recoveryRetentionExpiresAt = manifest?.string("retentionExpiresAt"),
      recoveryHasLegalUnionContent = manifest?.takeIf { it.has("hasLegalUnionContent") }
        ?.boolean("hasLegalUnionContent"),
      createdAt = json.requireString("createdAt"),
      updatedAt = json.requireString("updatedAt"),
    )
  }

  /**
   * A missing sourcePet throws. The preset id is null when the avatar or its key is absent.
   */
  private fun readRelationshipBindingParticipantReadiness(
    json: SimpleJsonObject,
  ): NativeRelationshipBindingParticipantReadiness {
    val sourcePet = json.obj("sourcePet")
      ?: throw IllegalArgumentException("sourcePet is required")
    return NativeRelationshipBindingParticipantReadiness(
      accountId = json.requireString("accountId"),
      role = json.requireString("role"),
      sourcePetDisplayName = sourcePet.requireString("displayName"),
      sourcePetVisualPresetId = sourcePet.obj("avatar")?.string("visualPresetId"),
      completed = json.requireBoolean("completed"),
    )
  }

  /**
   * formationMode must be one of three literals. The twelve behavior dimensions each must be
   * integers from 0 to 100, split between two required nested objects.
   */
  private fun readRelationshipPetProposalVersion(
    json: SimpleJsonObject,
  ): NativeRelationshipPetProposalVersion {
    val coreIdentity = json.obj("coreIdentity")
      ?: throw IllegalArgumentException("coreIdentity is required")
    val dimensions = json.obj("dimensions")
      ?: throw IllegalArgumentException("dimensions is required")
    val personality = dimensions.obj("personalityDimensions")
      ?: throw IllegalArgumentException("dimensions.personalityDimensions is required")
    val expression = dimensions.obj("expressionMode")
      ?: throw IllegalArgumentException("dimensions.expressionMode is required")
    val formationMode = json.requireString("formationMode")
    require(
      formationMode == "inherit_a" ||
        formationMode == "inherit_b" ||
        formationMode == "fuse_equal",
    ) {
      "Unsupported relationship pet formationMode: $formationMode"
    }
    // The recovery block is optional, but when present both of its strings are required.
    return NativeRelationshipPetProposalVersion(
      setupId = json.requireString("setupId"),
      proposalVersion = json.requirePositiveInt("proposalVersion"),
      formationMode = formationMode,
      coreIdentity = NativeRelationshipPetCoreIdentity(
        displayName = coreIdentity.requireString("displayName"),
        species = coreIdentity.requireString("species"),
        visualPresetId = coreIdentity.requireString("visualPresetId"),
      ),
      dimensions = NativeRelationshipPetBehaviorDimensions(
        warmth = personality.requirePercentageInt("warmth"),
        energy = personality.requirePercentageInt("energy"),
        playfulness = personality.requirePercentageInt("playfulness"),
        curiosity = personality.requirePercentageInt("curiosity"),
        steadiness = personality.requirePercentageInt("steadiness"),
        attachment = personality.requirePercentageInt("attachment"),
        verbosity = expression.requirePercentageInt("verbosity"),
        directness = expression.requirePercentageInt("directness"),
        humor = expression.requirePercentageInt("humor"),
        emotionalExpressiveness = expression.requirePercentageInt("emotionalExpressiveness"),
        initiative = expression.requirePercentageInt("initiative"),
        comfortOrientation = expression.requirePercentageInt("comfortOrientation"),
      ),
      currentPortrait = json.requireString("currentPortrait"),
      portraitStatus = json.requireString("portraitStatus"),
      recovery = json.obj("recovery")?.let { recovery ->
        NativeRelationshipRecoveryProposal(
          manifestRevision = recovery.requireString("manifestRevision"),
          outcome = recovery.requireString("outcome"),
        )
      },
      confirmedAccountIds = json.stringList("confirmedAccountIds"),
      createdAt = json.requireString("createdAt"),
      idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay),
    )
  }

  /**
   * Every field except idempotency is required.
   */
  private fun readRelationshipPetSourceDisposition(
    json: SimpleJsonObject,
  ) = NativeRelationshipPetSourceDisposition(
    setupId = json.requireString("setupId"),
    ownerAccountId = json.requireString("ownerAccountId"),
    sourcePetId = json.requireString("sourcePetId"),
    action = json.requireString("action"),
    visibility = json.requireString("visibility"),
    updatedAt = json.requireString("updatedAt"),
    idempotency = json.obj("idempotency")?.let(::readIdempotencyReplay),
  )

  /**
   * Checks a capability snapshot: no unknown keys, a fixed schema version, a mode, diary pet kinds
   * with order and mode rules, chat targets, and a lifecycle epoch that relationship mode must
   * have.
   */
  private fun readRelationshipCapabilitySnapshot(
    json: SimpleJsonObject,
  ): NativeRelationshipCapabilitySnapshot {
    // Unknown keys are reported sorted, so the error text does not depend on key order.
    val unknownKeys = json.keys() - RELATIONSHIP_CAPABILITY_ALLOWED_KEYS
    require(unknownKeys.isEmpty()) {
      "Unexpected relationship capability fields: ${unknownKeys.sorted().joinToString()}"
    }
    val schemaVersion = json.requireString("schemaVersion")
    require(schemaVersion == "relationship-capabilities.v1") {
      "Unsupported relationship capability schemaVersion: $schemaVersion"
    }
    val mode = json.requireString("mode")
    require(mode == "single" || mode == "relationship") {
      "Unsupported relationship capability mode: $mode"
    }
    // Must hold one or two distinct kinds from "relationship" and "private".
    val petDiaryPetKinds = json.stringList("petDiaryPetKinds")
    require(petDiaryPetKinds.isNotEmpty() && petDiaryPetKinds.size <= 2) {
      "petDiaryPetKinds must contain one or two kinds"
    }
    require(petDiaryPetKinds.size == petDiaryPetKinds.distinct().size) {
      "petDiaryPetKinds must contain unique kinds"
    }
    require(petDiaryPetKinds.all { it == "relationship" || it == "private" }) {
      "Unsupported relationship petDiaryPetKinds"
    }
    // The relationship diary kind is allowed only in relationship mode, so mode "single" with
    // ["relationship"] throws.
    require(!petDiaryPetKinds.contains("relationship") || mode == "relationship") {
      "relationship pet diary kind requires relationship capability mode"
    }
    // When both kinds are present, relationship must come first: ["private","relationship"] throws
    // and ["relationship","private"] passes.
    require(
      !petDiaryPetKinds.contains("private") ||
        !petDiaryPetKinds.contains("relationship") ||
        petDiaryPetKinds.indexOf("relationship") < petDiaryPetKinds.indexOf("private"),
    ) {
      "petDiaryPetKinds must list relationship before private"
    }
    // Each target must be one of the two allowed literals, and an empty list is allowed.
    val privatePetChatTargets = json.stringList("privatePetChatTargets")
    require(
      privatePetChatTargets.all { target ->
        target == "personal_pet" || target == "relationship_pet"
      },
    ) {
      "Unsupported private pet chat target"
    }
    // The raw epoch may be a string or a non-negative number. A value that is present but cannot
    // be normalized throws instead of becoming null.
    val rawLifecycleEpoch = optionalStringOrLong(json, "relationshipLifecycleEpoch")
    val relationshipLifecycleEpoch = normalizeRelationshipLifecycleEpoch(rawLifecycleEpoch)
    require(rawLifecycleEpoch == null || relationshipLifecycleEpoch != null) {
      "relationshipLifecycleEpoch must be a canonical positive safe integer"
    }
    // Relationship mode needs a valid epoch, while single mode may leave it null.
    require(mode != "relationship" || relationshipLifecycleEpoch != null) {
      "relationshipLifecycleEpoch must be a positive safe integer in relationship mode"
    }

    // lifeCapsule is read from the JSON key "setlog". Every boolean capability flag is required.
    return NativeRelationshipCapabilitySnapshot(
      schemaVersion = schemaVersion,
      capabilitySnapshotId = json.requireString("capabilitySnapshotId"),
      relationshipLifecycleEpoch = relationshipLifecycleEpoch,
      mode = mode,
      activeRelationshipSpaceId = json.string("activeRelationshipSpaceId"),
      dualChat = json.requireBoolean("dualChat"),
      relationshipHandbook = json.requireBoolean("relationshipHandbook"),
      relationshipRing = json.requireBoolean("relationshipRing"),
      relationshipMembership = json.requireBoolean("relationshipMembership"),
      privatePetEntitlementState = json.requireString("privatePetEntitlementState"),
      privatePetChat = json.requireBoolean("privatePetChat"),
      lifeCapsule = json.requireBoolean("setlog"),
      lifeScreen = json.requireBoolean("lifeScreen"),
      savedCollection = json.requireBoolean("savedCollection"),
      explicitSavedMemory = json.requireBoolean("explicitSavedMemory"),
      singleCoReading = json.requireBoolean("singleCoReading"),
      privateMoments = json.requireBoolean("privateMoments"),
      petDiary = json.requireBoolean("petDiary"),
      petDiaryPetKinds = petDiaryPetKinds,
      privatePetChatTargets = privatePetChatTargets,
      privatePetId = json.string("privatePetId"),
      relationshipPetId = json.string("relationshipPetId"),
      hardwarePetId = json.string("hardwarePetId"),
      dualAgentPetId = json.string("dualAgentPetId"),
      evaluatedAt = json.requireString("evaluatedAt"),
    )
  }

  /**
   * The account id and display name are required, and the avatar is optional.
   */
  private fun readRelationshipInvitationPreviewCandidate(
    json: SimpleJsonObject,
  ) = NativeRelationshipInvitationPreviewCandidate(
    accountId = json.requireString("accountId"),
    displayName = json.requireString("displayName"),
    avatarUrl = json.string("avatarUrl"),
  )

  /**
   * The invitation fields and actorRole come from the same object. The binding setup is read
   * separately and may be null.
   */
  private fun readRelationshipInvitationDetail(
    json: SimpleJsonObject,
    bindingSetupJson: SimpleJsonObject? = null,
  ): NativeRelationshipInvitationDetail {
    val invitation = readRelationshipInvitation(json)
    return NativeRelationshipInvitationDetail(
      invitation = invitation,
      actorRole = json.requireString("actorRole"),
      counterpartyAccountId = json.string("counterpartyAccountId"),
      counterpartyDisplayName = json.string("counterpartyDisplayName"),
      counterpartyAvatarUrl = json.string("counterpartyAvatarUrl"),
      setup = bindingSetupJson?.let(::readRelationshipBindingSetup),
    )
  }

  /**
   * Every field except outboxEventId is required.
   */
  private fun readRelationshipNotificationDelivery(
    json: SimpleJsonObject,
  ) = NativeRelationshipNotificationDelivery(
    deliveryId = json.requireString("deliveryId"),
    outboxEventId = json.string("outboxEventId"),
    endpointId = json.requireString("endpointId"),
    accountId = json.requireString("accountId"),
    status = json.requireString("status"),
    kind = json.requireString("kind"),
  )

  /**
   * Only id is required, and the lifecycle is parsed only when present as an object.
   */
  private fun readAuthSpace(json: SimpleJsonObject) = NativeAuthSpace(
    id = json.requireString("id"),
    type = json.string("type"),
    name = json.string("name"),
    status = json.string("status"),
    createdByAccountId = json.string("createdByAccountId"),
    memberIds = json.stringList("memberIds"),
    relationshipType = json.string("relationshipType"),
    relationshipLabel = json.string("relationshipLabel"),
    relationshipLifecycle = json.obj("relationshipLifecycle")?.let(::readRelationshipLifecycle),
  )

  /**
   * "epoch" is tried first, then "lifecycleEpoch". If "epoch" holds a negative number it yields
   * null and the second key is consulted.
   */
  private fun readRelationshipLifecycle(json: SimpleJsonObject): NativeRelationshipLifecycle {
    val epoch = optionalStringOrLong(json, "epoch") ?: optionalStringOrLong(json, "lifecycleEpoch")
    return NativeRelationshipLifecycle(
      epoch = epoch,
      capabilitySnapshotId = json.string("capabilitySnapshotId"),
      relationPetId = json.string("relationPetId"),
      privatePetId = json.string("privatePetId"),
      endedAt = json.string("endedAt"),
    )
  }

  // Reads the value as a string, or as a non-negative number turned into a string.
  private fun optionalStringOrLong(json: SimpleJsonObject, key: String): String? {
    // A string value is returned as is, including a negative-looking string such as "-3".
    val stringValue = json.string(key)
    if (stringValue != null) {
      return stringValue
    }
    // An absent key gives null without attempting a numeric read.
    if (!json.has(key)) {
      return null
    }
    // Negative numbers, including the Long.MIN_VALUE default, become null. For example, 42 gives
    // "42" and -5 gives null.
    val longValue = json.long(key, Long.MIN_VALUE).takeIf { it >= 0L }
    return longValue?.toString()
  }

  /**
   * The id, space id, account id, role, membership status and updatedAt are required.
   */
  private fun readAuthSpaceMember(
    json: SimpleJsonObject,
  ) = NativeAuthSpaceMember(
    id = json.requireString("id"),
    spaceId = json.requireString("spaceId"),
    accountId = json.requireString("accountId"),
    role = json.requireString("role"),
    membershipStatus = json.requireString("membershipStatus"),
    displayName = json.string("displayName"),
    avatarUrl = json.string("avatarUrl"),
    // `sex` is read when `gender` is absent.
    gender = json.string("gender") ?: json.string("sex"),
    joinedAt = json.string("joinedAt"),
    updatedAt = json.requireString("updatedAt"),
  )

  /**
   * The account id and the changed flag are required, and the other fields are optional.
   */
  private fun readRelationshipActiveSpaceUpdate(
    json: SimpleJsonObject,
  ) = NativeRelationshipActiveSpaceUpdate(
    accountId = json.requireString("accountId"),
    activeSpaceId = json.string("activeSpaceId"),
    activeSpaceType = json.string("activeSpaceType"),
    changed = json.requireBoolean("changed"),
    switchedAt = json.string("switchedAt"),
  )

  /**
   * Each element carries the invitation fields plus actorRole and the counterparty fields in the
   * same object.
   */
  private fun readRelationshipInvitationParticipant(
    json: SimpleJsonObject,
  ) = NativeRelationshipInvitationParticipant(
    invitation = readRelationshipInvitation(json),
    actorRole = json.requireString("actorRole"),
    counterpartyAccountId = json.string("counterpartyAccountId"),
    counterpartyDisplayName = json.string("counterpartyDisplayName"),
    counterpartyAvatarUrl = json.string("counterpartyAvatarUrl"),
  )

  /**
   * Checks one calendar cell: exact keys, a visible count from 0 to 2, and flags that must agree
   * with that count.
   */
  private fun readPetDiaryDayState(json: SimpleJsonObject): NativePetDiaryDayState {
    val keys = setOf(
      "diaryProductDate",
      "hasVisibleDiary",
      "hasUnread",
      "visibleDiaryCount",
    )
    json.requirePetDiaryKeys(keys, keys, "PetDiaryDayState")
    val visibleDiaryCount = json.requiredInt("visibleDiaryCount")
    // The upper bound of 2 matches the two pet kinds a day can hold.
    require(visibleDiaryCount in 0..2) { "visibleDiaryCount must be between 0 and 2" }
    val hasVisibleDiary = json.requiredBoolean("hasVisibleDiary")
    // The flag must equal count > 0, so a count of 0 with hasVisibleDiary true throws, and so does
    // a count of 1 with false.
    require(hasVisibleDiary == (visibleDiaryCount > 0)) {
      "hasVisibleDiary must agree with visibleDiaryCount"
    }
    val hasUnread = json.requiredBoolean("hasUnread")
    // An unread marker needs at least one visible diary, so a count of 0 with hasUnread true
    // throws.
    require(!hasUnread || visibleDiaryCount > 0) {
      "hasUnread requires at least one visible diary"
    }
    return NativePetDiaryDayState(
      diaryProductDate = requirePetDiaryDate(json.requiredString("diaryProductDate")),
      hasVisibleDiary = hasVisibleDiary,
      hasUnread = hasUnread,
      visibleDiaryCount = visibleDiaryCount,
    )
  }

  /**
   * Reads a diary card and checks that the embedded author snapshot names the same pet and kind as
   * the card itself.
   */
  private fun readPetDiaryCard(
    json: SimpleJsonObject,
    enforceExactKeys: Boolean = true,
  ): NativePetDiaryCard {
    val keys = setOf(
      "diaryId",
      "petId",
      "petKind",
      "author",
      "diaryProductDate",
      "title",
      "hasUnread",
    )
    // In exact mode any extra key throws. The relaxed mode, used by the detail reader, only
    // requires the seven card keys to be present.
    if (enforceExactKeys) {
      json.requirePetDiaryKeys(keys, keys, "PetDiaryCard")
    } else {
      require(keys.all(json::has)) { "PetDiaryDetail is missing a card field" }
    }
    val petId = requirePetDiaryIdentifier(json.requiredString("petId"), "petId")
    val petKind = requirePetDiaryPetKind(json.requiredString("petKind"))
    // A missing or non-object author throws before the identity comparison.
    val author = json.obj("author")?.let(::readPetDiaryAuthorSnapshot)
      ?: throw IllegalStateException("author must be an object")
    // Both ids have been trimmed by requirePetDiaryIdentifier, so the comparison is exact.
    require(author.petId == petId && author.petKind == petKind) {
      "PetDiaryCard author identity must match the card"
    }

    return NativePetDiaryCard(
      diaryId = requirePetDiaryIdentifier(json.requiredString("diaryId"), "diaryId"),
      petId = petId,
      petKind = petKind,
      author = author,
      diaryProductDate = requirePetDiaryDate(json.requiredString("diaryProductDate")),
      title = json.requiredString("title"),
      hasUnread = json.requiredBoolean("hasUnread"),
    )
  }

    /**
     * petId, petKind, displayName and petTag are required, avatarUrl is the only optional key, and
     * the tag must be the fixed literal paired with the kind.
     */
    private fun readPetDiaryAuthorSnapshot(json: SimpleJsonObject): NativePetDiaryAuthorSnapshot {
        json.requirePetDiaryKeys(required = setOf("petId", "petKind", "displayName", "petTag"), allowed = setOf("petId", "petKind", "displayName", "petTag", "avatarUrl"), label = "PetDiaryAuthorSnapshot")
        val petKind = requirePetDiaryPetKind(json.requiredString("petKind"))
        val tag = json.requiredString("petTag")
        // Each kind has exactly one accepted tag literal, and a tag from the other kind throws.
        require((petKind == "relationship" && tag == "\u5173\u7cfb\u5ba0\u7269") || (petKind == "private" && tag == "\u4e2a\u4eba\u5ba0\u7269")) { "PetDiaryAuthorSnapshot.petTag does not match petKind" }
        return NativePetDiaryAuthorSnapshot(
            petId = requirePetDiaryIdentifier(json.requiredString("petId"), "petId"),
            petKind = petKind,
            displayName = json.requiredString("displayName"),
            petTag = tag,
            avatarUrl = json.string("avatarUrl")
        )
    }

    /**
     * Exactly kind and body are allowed, and kind must be one of three literals.
     */
    private fun readPetDiarySection(json: SimpleJsonObject): NativePetDiarySection {
        json.requirePetDiaryKeys(required = setOf("kind", "body"), allowed = setOf("kind", "body"), label = "PetDiarySection")
        val kind = json.requiredString("kind")
        require(kind in setOf("shared", "private_addendum", "owner_private")) { "PetDiarySection.kind is unsupported" }
        return NativePetDiarySection(kind = kind, body = json.requiredString("body"))
    }

    /**
     * A relationship diary may hold one shared section and one private addendum, in that order. A
     * private diary must hold exactly one owner_private section.
     */
    private fun requirePetDiarySectionVisibility(petKind: String, sections: List<NativePetDiarySection>) {
        when (petKind) {
            "relationship" -> {
                require(sections.all { it.kind == "shared" || it.kind == "private_addendum" }) { "Relationship diary sections must be shared or caller-private addendum" }
                require(sections.count { it.kind == "shared" } <= 1) { "Relationship diary may contain at most one shared section" }
                require(sections.count { it.kind == "private_addendum" } <= 1) { "Relationship diary may contain at most one private addendum" }
                // No addendum may be followed by a non-addendum section, so [private_addendum,
                // shared] throws.
                require(sections.zipWithNext().none { (section, next) -> section.kind == "private_addendum" && next.kind != "private_addendum" }) { "Relationship diary sections must order shared before private addendum" }
            }

            "private" -> require(sections.size == 1 && sections.single().kind == "owner_private") { "Private diary must contain exactly one owner-private section" }
            else -> error("PetDiaryDetail.petKind is unsupported")
        }
    }

    /**
     * Both account lists must be unique. The nullable fields must still be present as keys, with
     * null allowed as the value.
     */
    private fun readAgentToolConfirmationProjection(json: SimpleJsonObject): NativeAgentToolConfirmationProjection {
        val requiredActorAccountIds = json.requiredUniqueStringList("requiredActorAccountIds")
        val acceptedActorAccountIds = json.requiredUniqueStringList("acceptedActorAccountIds")
        return NativeAgentToolConfirmationProjection(
            confirmationRef = json.requiredString("confirmationRef"),
            safeActionProjection = json.requiredString("safeActionProjection"),
            confirmationPolicy = json.requiredString("confirmationPolicy"),
            status = json.requiredString("status"),
            relationshipSpaceId = json.requiredNullableString("relationshipSpaceId"),
            threadId = json.requiredNullableString("threadId"),
            originatingActorAccountId = json.requiredString("originatingActorAccountId"),
            requiredActorAccountIds = requiredActorAccountIds,
            acceptedActorAccountIds = acceptedActorAccountIds,
            deadlineAt = json.requiredString("deadlineAt"),
            decidedAt = json.requiredNullableString("decidedAt"),
            decisionActorAccountId = json.requiredNullableString("decisionActorAccountId")
        )
    }

    /**
     * The nested response object is kept as JSON text, and "{}" is used when it is absent.
     */
    private fun readAgentToolConfirmationDecisionReceipt(json: SimpleJsonObject): NativeAgentToolConfirmationDecisionReceipt =
        NativeAgentToolConfirmationDecisionReceipt(
            decisionId = json.requiredString("decisionId"),
            confirmationRef = json.requiredString("confirmationRef"),
            actorAccountId = json.requiredString("actorAccountId"),
            decision = json.requiredString("decision"),
            idempotencyKey = json.requiredString("idempotencyKey"),
            observedStatus = json.requiredString("observedStatus"),
            acceptedActorAccountIds = json.requiredUniqueStringList("acceptedActorAccountIds"),
            responseJson = json.obj("response")?.toJsonString() ?: "{}"
        )

    /**
     * deferred is null unless the key is present, and only state is required.
     */
    private fun readAgentToolConfirmationResolution(
        json: SimpleJsonObject
    ): NativeAgentToolConfirmationResolution = NativeAgentToolConfirmationResolution(
        state = json.requiredString("state"),
        retryAt = json.string("retryAt"),
        errorCode = json.string("errorCode"),
        deferred = json.takeIf { it.has("deferred") }?.boolean("deferred")
    )

    /**
     * A missing scope throws before any other field is read. Every RTC and scope field is
     * required, including the access token.
     */
    private fun readRtcContext(json: SimpleJsonObject): NativeRtcContext {
        val scope = json.obj("scope") ?: throw IllegalArgumentException("rtcContext.scope is required")
        return NativeRtcContext(
            provider = json.requireString("provider"),
            serverUrl = json.requireString("serverUrl"),
            roomId = json.requireString("roomId"),
            roomName = json.requireString("roomName"),
            participantIdentity = json.requireString("participantIdentity"),
            accessToken = json.requireString("accessToken"),
            tokenExpiresAt = json.requireString("tokenExpiresAt"),
            scope = NativeRtcScope(
                accountId = scope.requireString("accountId"),
                endpointId = scope.requireString("endpointId"),
                spaceId = scope.requireString("spaceId"),
                callSessionId = scope.requireString("callSessionId")
            )
        )
    }

    /**
     * Every participant field is optional, and the media state is parsed only when present.
     */
    private fun readCallParticipant(json: SimpleJsonObject): NativeCallParticipant = NativeCallParticipant(
        accountId = json.string("accountId"),
        endpointId = json.string("endpointId"),
        joinedAt = json.string("joinedAt"),
        leftAt = json.string("leftAt"),
        mediaState = json.obj("mediaState")?.let(::readCallParticipantMediaState)
    )

    /**
     * All three media flags are required.
     */
    private fun readCallParticipantMediaState(json: SimpleJsonObject): NativeCallParticipantMediaState =
        NativeCallParticipantMediaState(
            microphoneEnabled = json.requireBoolean("microphoneEnabled"),
            cameraEnabled = json.requireBoolean("cameraEnabled"),
            speakerEnabled = json.requireBoolean("speakerEnabled")
        )

    /**
     * revision defaults to 0 when absent. contentVersionRef may be absent, but a present one must
     * pass the strict version-ref checks.
     */
    private fun readCoReadingDraftCard(json: SimpleJsonObject): NativeCoReadingDraftCard = NativeCoReadingDraftCard(
        draftId = json.requireString("draftId"),
        spaceId = json.requireString("spaceId"),
        visibleToAccountId = json.requireString("visibleToAccountId"),
        poemId = json.requireString("poemId"),
        poemIndex = json.requireNonNegativeInt("poemIndex"),
        poemTitle = json.requireString("poemTitle"),
        poemAuthor = json.requireString("poemAuthor"),
        poemLines = json.stringList("poemLines"),
        status = json.requireString("status"),
        createdAt = json.requireString("createdAt"),
        updatedAt = json.requireString("updatedAt"),
        startedAt = json.string("startedAt"),
        refreshedAt = json.string("refreshedAt"),
        lastSessionId = json.string("lastSessionId"),
        revision = json.optionalNonNegativeInt("revision") ?: 0,
        effectiveAt = json.string("effectiveAt"),
        contentVersionRef = json.obj("contentVersionRef").readCoReadingContentVersionRef()
    )

    /**
     * This reader is lenient, with many defaults. Scroll speed defaults to 1.0, the preview offset
     * to 0 and the playback state to "stopped". controlState falls back to "state".
     */
    private fun readCoReadingSession(json: SimpleJsonObject): NativeCoReadingSession = NativeCoReadingSession(
        id = json.requireString("id"),
        spaceId = json.requireString("spaceId"),
        initiatorAccountId = json.requireString("initiatorAccountId"),
        mode = json.requireString("mode"),
        status = json.requireString("status"),
        poemId = json.requireString("poemId"),
        poemIndex = json.requireNonNegativeInt("poemIndex"),
        poemTitle = json.requireString("poemTitle"),
        poemAuthor = json.requireString("poemAuthor"),
        poemLines = json.stringList("poemLines"),
        cursorLineIndex = json.requireNonNegativeInt("cursorLineIndex"),
        callSessionId = json.string("callSessionId"),
        callSession = json.obj("callSession")?.let { it.readCoReadingCallLink() },
        counterpart = json.obj("counterpart")?.let { it.readCoReadingCounterpart() },
        segments = json.objectList("segments").map { it.readCoReadingSegment() },
        controlState = firstNonBlank(json.string("controlState"), json.string("state")),
        // Falls back to "revision" when "controlRevision" is absent.
        controlRevision = json.optionalNonNegativeInt("controlRevision") ?: json.optionalNonNegativeInt("revision"),
        controlUpdatedAt = json.string("controlUpdatedAt"),
        createdAt = json.requireString("createdAt"),
        updatedAt = json.requireString("updatedAt"),
        endedAt = json.string("endedAt"),
        scrollSpeed = json.double("scrollSpeed", 1.0),
        cursorSegmentId = json.string("cursorSegmentId"),
        previewOffsetMs = json.optionalNonNegativeInt("previewOffsetMs") ?: 0,
        previewPlaybackState = json.string("previewPlaybackState") ?: "stopped"
    )

    /**
     * The id comes from the payload or from the version ref's contentId and is "" when neither
     * exists. The title, preview text and language are required.
     */
    private fun readCoReadingCanonicalContentPreview(
        json: SimpleJsonObject
    ): NativeCoReadingCanonicalContentPreview {
        val contentVersionRef = json.obj("contentVersionRef").readCoReadingContentVersionRef()
        return NativeCoReadingCanonicalContentPreview(
            id = firstNonBlank(json.string("id"), contentVersionRef?.contentId).orEmpty(),
            title = json.requireString("title"),
            author = json.string("author").orEmpty(),
            sourceType = json.string("sourceType").orEmpty(),
            copyrightStatus = json.string("copyrightStatus").orEmpty(),
            previewText = json.requireString("previewText"),
            language = json.requireString("language"),
            summary = json.string("summary"),
            metadata = json.stringMap("metadata"),
            createdAt = json.string("createdAt").orEmpty(),
            updatedAt = json.string("updatedAt").orEmpty(),
            contentVersionRef = contentVersionRef
        )
    }

    /**
     * The id comes from "id" or "segmentId". Order must be non-negative, and text is required.
     */
    private fun readCoReadingCanonicalSegment(json: SimpleJsonObject): NativeCoReadingCanonicalSegment =
        NativeCoReadingCanonicalSegment(
            id = firstNonBlank(json.string("id"), json.string("segmentId"))
                ?: throw IllegalArgumentException("id is required"),
            order = json.requireNonNegativeInt("order"),
            text = json.requireString("text")
        )

    /**
     * Both the segment id and a non-negative offset are required.
     */
    private fun readCoReadingCanonicalTimelineItem(
        json: SimpleJsonObject
    ): NativeCoReadingCanonicalTimelineItem = NativeCoReadingCanonicalTimelineItem(
        segmentId = json.requireString("segmentId"),
        offsetMs = json.requireNonNegativeInt("offsetMs")
    )

    /**
     * The version ref and timestamps fall back to the values passed in by the caller. A missing
     * previewText is built from the segments, so segments s1 "A" and s2 "B" give "s1: A\ns2: B".
     */
    private fun readCoReadingCanonicalFullContent(
        json: SimpleJsonObject,
        fallbackVersionRef: NativeCoReadingContentVersionRef? = null,
        fallbackTimestamp: String? = null
    ): NativeCoReadingCanonicalFullContent {
        val contentVersionRef = json.obj("contentVersionRef").readCoReadingContentVersionRef()
            ?: fallbackVersionRef
        val fullText = json.requireString("fullText")
        val segments = json.objectList("segments").map { readCoReadingCanonicalSegment(it) }
        return NativeCoReadingCanonicalFullContent(
            id = firstNonBlank(json.string("id"), contentVersionRef?.contentId).orEmpty(),
            title = json.requireString("title"),
            author = json.string("author").orEmpty(),
            sourceType = json.string("sourceType").orEmpty(),
            copyrightStatus = json.string("copyrightStatus").orEmpty(),
            previewText = json.string("previewText")
                ?: segments.joinToString("\n") { "${it.id}: ${it.text}" },
            language = json.string("language").orEmpty(),
            summary = json.string("summary"),
            metadata = json.stringMap("metadata"),
            createdAt = json.string("createdAt") ?: fallbackTimestamp.orEmpty(),
            updatedAt = json.string("updatedAt") ?: fallbackTimestamp.orEmpty(),
            fullText = fullText,
            segments = segments,
            timeline = json.objectList("timeline").map { readCoReadingCanonicalTimelineItem(it) },
            contentVersionRef = contentVersionRef
        )
    }

    /**
     * The entry source, state, revision and effectiveAt are all checked. createdAt and updatedAt
     * default to effectiveAt, and contentId falls back to the preview's version ref.
     */
    private fun readCoReadingCanonicalCard(json: SimpleJsonObject): NativeCoReadingCanonicalCard {
        val contentPreview = json.obj("contentPreview")
            ?: throw IllegalArgumentException("contentPreview is required")
        val entrySource = json.requireCanonicalCoReadingEntrySource("entrySource")
        val contentVersionRef = contentPreview.obj("contentVersionRef").readCoReadingContentVersionRef()
        val state = json.requireCanonicalCoReadingCardState("state")
        val revision = json.requireCanonicalNonNegativeInt("revision")
        val effectiveAt = json.requireString("effectiveAt")
        // effectiveAt must parse as an instant before the card is built.
        requireCoReadingInstant(effectiveAt)
        return NativeCoReadingCanonicalCard(
            id = json.requireString("cardId"),
            spaceId = json.requireString("spaceId"),
            actorAccountId = json.string("actorAccountId").orEmpty(),
            actorEndpointId = json.string("actorEndpointId"),
            contentId = firstNonBlank(json.string("contentId"), contentVersionRef?.contentId).orEmpty(),
            entrySource = entrySource,
            visibility = json.string("visibility").orEmpty(),
            state = state,
            excludeContentIds = json.stringList("excludeContentIds"),
            contentPreview = readCoReadingCanonicalContentPreview(contentPreview),
            availableActions = json.stringList("availableActions"),
            idempotencyKey = json.string("idempotencyKey"),
            createdAt = json.string("createdAt") ?: effectiveAt,
            updatedAt = json.string("updatedAt") ?: effectiveAt,
            startedAt = json.string("startedAt"),
            completedAt = json.string("completedAt"),
            revision = revision,
            effectiveAt = effectiveAt,
            contentVersionRef = contentVersionRef
        )
    }

    /**
     * Reads the canonical session, where many fields are derived rather than read. The timestamps
     * all equal effectiveAt, status and controlState both equal state, and both revisions equal
     * revision. cursorLineIndex is always 0.
     */
    private fun readCoReadingCanonicalSession(
        json: SimpleJsonObject
    ): NativeCoReadingCanonicalSession {
        val sessionId = json.requireString("sessionId")
        val cardId = json.requireString("cardId")
        val spaceId = json.requireString("spaceId")
        val mode = json.requireCanonicalCoReadingMode("mode")
        val state = json.requireCanonicalCoReadingSessionState("state")
        val revision = json.requireCanonicalNonNegativeInt("revision")
        val effectiveAt = json.requireString("effectiveAt")
        requireCoReadingInstant(effectiveAt)
        val contentVersionRef = json.obj("contentVersionRef").readCoReadingContentVersionRef()
            ?: throw IllegalArgumentException("contentVersionRef is required")
        val captureLease = json.obj("captureLease")?.let { it.readCoReadingCaptureLease() }
            ?: throw IllegalArgumentException("captureLease is required")
        // Reads scroll speed strictly, with no default, unlike the lenient session reader.
        val scrollSpeed = json.requireCoReadingScrollSpeed()
        val cursorSegmentId = json.requiredNullableString("cursorSegmentId")
        val previewOffsetMs = json.requireCanonicalNonNegativeInt("previewOffsetMs")
        val previewPlaybackState = json.requireCanonicalCoReadingPreviewState("previewPlaybackState")
        val callSessionId = json.stringValue("callSessionId")
        // together_read needs a non-blank call id with no surrounding whitespace, so " c1" throws.
        if (mode == "together_read" && (callSessionId == null || callSessionId.isBlank() || callSessionId != callSessionId.trim())) {
            throw IllegalArgumentException("callSessionId must be a non-blank identifier for together_read sessions")
        }
        // Other modes must not carry the key at all, so even an explicit null callSessionId
        // throws.
        if (mode != "together_read" && json.has("callSessionId")) {
            throw IllegalArgumentException("callSessionId is only valid for together_read sessions")
        }
        return NativeCoReadingCanonicalSession(
            id = sessionId, cardId = cardId,
            spaceId = spaceId, actorAccountId = json.string("actorAccountId").orEmpty(),
            actorEndpointId = json.string("actorEndpointId"), mode = mode, status = state,
            contentId = contentVersionRef.contentId, cursorLineIndex = 0, callSessionId = callSessionId,
            controlState = state, revision = revision, controlUpdatedAt = effectiveAt,
            idempotencyKey = json.string("idempotencyKey"),
            createdAt = effectiveAt, completedAt = json.string("completedAt"), updatedAt = effectiveAt,
            effectiveAt = effectiveAt, controlRevision = revision, startedAt = effectiveAt,
            contentVersionRef = contentVersionRef, captureLease = captureLease,
            scrollSpeed = scrollSpeed, cursorSegmentId = cursorSegmentId, previewOffsetMs = previewOffsetMs,
            previewPlaybackState = previewPlaybackState
        )
    }


    /**
     * A value outside the three modes, including a missing one, throws.
     */
    private fun SimpleJsonObject.requireCanonicalCoReadingMode(key: String): String {
        return when (stringValue(key)) {
            "self_read" -> "self_read"
            "together_read" -> "together_read"
            "read_to_partner" -> "read_to_partner"
            else -> throw IllegalArgumentException("Unsupported canonical co-reading mode")
        }
    }

    /**
     * Only the two listed entry sources are accepted, and a missing value throws.
     */
    private fun SimpleJsonObject.requireCanonicalCoReadingEntrySource(key: String): String {
        return when (stringValue(key)) {
            "single_companion_chat_button" -> "single_companion_chat_button"
            "dual_chat_button" -> "dual_chat_button"
            else -> throw IllegalArgumentException("Unsupported canonical co-reading entry source")
        }
    }

    /**
     * A missing state throws the "required" error, and an unknown state throws the "unsupported"
     * error.
     */
    private fun SimpleJsonObject.requireCanonicalCoReadingSessionState(key: String): String {
        val state = stringValue(key) ?: throw IllegalArgumentException("$key is required")
        require(state in CANONICAL_CO_READING_SESSION_STATES) { "Unsupported canonical co-reading session state" }
        return state
    }

    /**
     * The same rule applies with the card state set.
     */
    private fun SimpleJsonObject.requireCanonicalCoReadingCardState(key: String): String {
        val state = stringValue(key) ?: throw IllegalArgumentException("$key is required")
        require(state in CANONICAL_CO_READING_CARD_STATES) { "Unsupported canonical co-reading card state" }
        return state
    }

    /**
     * The same rule applies with the preview state set.
     */
    private fun SimpleJsonObject.requireCanonicalCoReadingPreviewState(key: String): String {
        val state = stringValue(key) ?: throw IllegalArgumentException("$key is required")
        require(state in CANONICAL_CO_READING_PREVIEW_STATES) { "Unsupported canonical co-reading preview state" }
        return state
    }

    /**
     * Negative values throw, so -1 fails and 0 passes.
     */
    private fun SimpleJsonObject.requireCanonicalNonNegativeInt(key: String): Int {
        val value = requiredInt(key)
        require(value >= 0) { "$key must be a non-negative integer" }
        return value
    }

    private fun SimpleJsonObject.requireCoReadingScrollSpeed(): Double {
        val speed = requiredDouble("scrollSpeed")
        // The speed must sit on a 0.1 step, allowing for floating point error.
        val tenths = speed * 10.0
        // The range is 0.5 to 1.5 inclusive on tenths. For example, 0.7 gives a tenths value
        // within the tolerance of 7 and passes, 0.75 gives 7.5 and fails, and 1.6 fails the range.
        require(
            speed >= 0.5 &&
                speed <= 1.5 &&
                kotlin.math.abs(tenths - kotlin.math.round(tenths)) < 0.000000001,
        ) { "scrollSpeed must be from 0.5 to 1.5 in 0.1 increments" }
        return speed
    }

    /**
     * Any parse failure is rethrown with the fixed effectiveAt message, including when the lease
     * expiresAt check calls this method.
     */
    private fun requireCoReadingInstant(value: String) {
        runCatching { Instant.parse(value) }
            .onFailure { throw IllegalArgumentException("effectiveAt must be an ISO-8601 instant") }
    }

    /**
     * The id comes from "id" or "takeId". mediaKey falls back to mediaUploadIntentId and then "",
     * and offsetMs defaults to 0.
     */
    private fun SimpleJsonObject.readCoReadingCanonicalTake(): NativeCoReadingCanonicalTake {
        val takeId = firstNonBlank(string("id"), string("takeId")) ?: throw IllegalArgumentException("takeId is required")
        return NativeCoReadingCanonicalTake(
            id = takeId,
            sessionId = this.requireString("sessionId"),
            segmentId = this.requireString("segmentId"),
            mediaKey = string("mediaKey") ?: string("mediaUploadIntentId").orEmpty(),
            durationMs = this.optionalNonNegativeInt("durationMs"),
            status = string("status").orEmpty(),
            idempotencyKey = string("idempotencyKey"),
            createdAt = string("createdAt").orEmpty(),
            updatedAt = string("updatedAt").orEmpty(),
            mode = string("mode").orEmpty(),
            offsetMs = this.optionalNonNegativeInt("offsetMs") ?: 0,
            captureLease = obj("captureLease")?.readCoReadingCaptureLease(),
        )
    }

    /**
     * A null receiver gives null. A present object needs three non-blank ids and a revisionNumber
     * of at least 1.
     */
    private fun SimpleJsonObject?.readCoReadingContentVersionRef(): NativeCoReadingContentVersionRef? {
        val json = this ?: return null
        val contentId = json.requireCanonicalString("contentId")
        val revisionId = json.requireCanonicalString("revisionId")
        val rightsRecordId = json.requireCanonicalString("rightsRecordId")
        val revisionNumber = json.requiredInt("revisionNumber")
        require(revisionNumber >= 1) { "revisionNumber must be positive" }
        return NativeCoReadingContentVersionRef(
            contentId = contentId,
            revisionId = revisionId,
            revisionNumber = revisionNumber,
            rightsRecordId = rightsRecordId,
        )
    }

    /**
     * Offered or active leases need the endpoint, token and instant expiry. Other states may omit
     * them, but any present value must be non-blank.
     */
    private fun SimpleJsonObject.readCoReadingCaptureLease(): NativeCoReadingCaptureLease {
        val state = requireCanonicalString("state")
        require(state in CANONICAL_CO_READING_CAPTURE_LEASE_STATES) { "Unsupported canonical co-reading capture lease state" }
        val endpointId = optionalCanonicalString("authorityEndpointId")
        val token = optionalCanonicalString("leaseToken")
        val expiresAt = optionalCanonicalString("expiresAt")
        val mediaAuthorityMetadataComplete = !endpointId.isNullOrBlank() &&
            !token.isNullOrBlank() && !expiresAt.isNullOrBlank()
        if (state == "offered" || state == "active") {
            require(mediaAuthorityMetadataComplete) { "Active co-reading capture leases require authorityEndpointId, leaseToken, and expiresAt" }
            // orEmpty only guards the type, since the require above has already ensured expiresAt
            // is non-blank.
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
     * A missing key and a blank value both throw the same "required" error.
     */
    private fun SimpleJsonObject.requireCanonicalString(key: String): String = stringValue(key).orEmpty().ifBlank { throw IllegalArgumentException("$key is required") }

    /**
     * An absent key gives null, but a present key must hold a non-blank string.
     */
    private fun SimpleJsonObject.optionalCanonicalString(key: String): String? = if (has(key)) requireCanonicalString(key) else null

    /**
     * The mode uses the canonical mode check, and the version ref is required here.
     */
    private fun SimpleJsonObject.readCoReadingWorkReference(): NativeCoReadingWorkReference {
        return NativeCoReadingWorkReference(
            workId = this.requireString("workId"),
            mode = requireCanonicalCoReadingMode("mode"),
            contentVersionRef = obj("contentVersionRef").readCoReadingContentVersionRef()
                ?: throw IllegalArgumentException("contentVersionRef is required"),
            authorKind = this.requireString("authorKind"),
            scope = this.requireString("scope"),
            source = this.requireString("source"),
        )
    }

    /**
     * The call link carries only its required id.
     */
    private fun SimpleJsonObject.readCoReadingCallLink(): NativeCoReadingCallLink {
        return NativeCoReadingCallLink(id = this.requireString("id"))
    }

    /**
     * The account id and display name are required, and the avatar is optional.
     */
    private fun SimpleJsonObject.readCoReadingCounterpart(): NativeCoReadingCounterpart {
        return NativeCoReadingCounterpart(
            accountId = this.requireString("accountId"),
            displayName = this.requireString("displayName"),
            avatarUrl = string("avatarUrl"),
        )
    }

    /**
     * Every field except supersededAt is required, including the base64 audio string.
     */
    private fun SimpleJsonObject.readCoReadingSegment(): NativeCoReadingSegment {
        return NativeCoReadingSegment(
            segmentId = this.requireString("segmentId"),
            coReadingSessionId = this.requireString("coReadingSessionId"),
            recordedByAccountId = this.requireString("recordedByAccountId"),
            startLineIndex = this.requireNonNegativeInt("startLineIndex"),
            endLineIndex = this.requireNonNegativeInt("endLineIndex"),
            durationMs = this.requireNonNegativeInt("durationMs"),
            mimeType = this.requireString("mimeType"),
            audioBase64 = this.requireString("audioBase64"),
            createdAt = this.requireString("createdAt"),
            supersededAt = string("supersededAt"),
        )
    }

    /**
     * For example, session {"session_token":"t"} with a root "registration_status" and no
     * "baseUrl" is canonical, and adding "baseUrl" makes it non-canonical.
     */
    private fun isCanonicalNativeResponse(json: SimpleJsonObject, session: SimpleJsonObject?): Boolean {
        val hasRuntimeSessionToken = session != null && session.has("session_token")
        val hasContractFields =
            json.has("registration_status") ||
                json.has("account_auth_stage")
        val hasAndroidBffShape = json.has("baseUrl")
        return hasRuntimeSessionToken && hasContractFields && !hasAndroidBffShape
    }

    /**
     * Checks the native session block against fixed literals and earlier values, then returns the
     * values that will be mirrored and stored. Root and session identity must both match, the auth
     * stage and access mode must agree, and expiry must be valid.
     */
    private fun readPelvaniaNativeMetadata(
        json: SimpleJsonObject,
        session: SimpleJsonObject?,
        accountId: String,
        endpointId: String,
        sessionExpiresAt: String,
        authStage: NativeAuthStage,
        canonicalResponse: Boolean,
    ): PelvaniaNativeMetadata {
        // Native sessions cannot be validated without a session object, so its absence throws.
        val sessionObject = requireNotNull(session) { "session is required" }
        val identityDomain = requireFirstString(json, arrayOf("identity_domain", "identityDomain"))
        val productId = requireFirstString(json, arrayOf("product_id", "productId"))
        // The root identity domain and product id must each equal the fixed literal.
        requireExact(identityDomain, "pelvania", "identity_domain")
        requireExact(productId, "pelvania", "product_id")
        requireExact(
            requireFirstString(json, arrayOf("account_lifecycle_status", "accountLifecycleStatus")),
            "active",
            "account_lifecycle_status",
        )
        // Only the two literal registration statuses pass.
        val registrationStatus = requireFirstString(json, arrayOf("registration_status", "registrationStatus"))
        require(registrationStatus == "newly_created" || registrationStatus == "existing") {
            "registration_status is invalid"
        }
        val accountAuthStage = requireFirstString(json, arrayOf("account_auth_stage", "accountAuthStage"))
        // Maps the wire stage to the enum and rejects any other value.
        val expectedAccountAuthStage = when (accountAuthStage) {
            "password_setup_required" -> NativeAuthStage.PASSWORD_SETUP
            "account_complete" -> NativeAuthStage.COMPLETE
            else -> throw IllegalArgumentException("account_auth_stage is invalid")
        }
        // readAuthStage may have used an explicit authStage field, so this catches a response
        // whose two stage fields disagree.
        require(expectedAccountAuthStage == authStage) {
            "account_auth_stage does not match auth stage"
        }
        // The token type must be exactly "Bearer", case-sensitive.
        val tokenType = requireFirstString(sessionObject, arrayOf("token_type", "tokenType"))
        requireExact(tokenType, "Bearer", "session.token_type")
        val nativeIdentityDomain = requireFirstString(sessionObject, arrayOf("identity_domain", "identityDomain"))
        val nativeProductId = requireFirstString(sessionObject, arrayOf("product_id", "productId"))
        requireExact(nativeIdentityDomain, "pelvania", "session.identity_domain")
        requireExact(nativeProductId, "pelvania", "session.product_id")
        val appId = requireFirstString(sessionObject, arrayOf("app_id", "appId"))
        val sessionClass = requireFirstString(sessionObject, arrayOf("session_class", "sessionClass"))
        // Both the app id and the session class must equal their fixed literals together.
        require(appId == "pelvania-android" && sessionClass == "mobile") {
            "Pelvania mobile native session client binding is invalid"
        }
        val nativeSessionId = requireFirstString(sessionObject, arrayOf("session_id", "sessionId"))
        val installationId = requireFirstString(sessionObject, arrayOf("installation_id", "installationId"))
        // The session's endpoint id must equal the one read earlier, which may have come from the
        // root.
        requireExact(
            requireFirstString(sessionObject, arrayOf("endpoint_id", "endpointId")),
            endpointId,
            "session.endpoint_id",
        )
        val accessMode = requireFirstString(sessionObject, arrayOf("access_mode", "accessMode"))
        // The expected access mode follows the stage: onboarding during password setup,
        // authenticated otherwise.
        requireExact(
            accessMode,
            if (authStage == NativeAuthStage.PASSWORD_SETUP) "account_onboarding" else "account_authenticated",
            "session.access_mode",
        )
        // Assurance fields may be nested under "assurance" or sit flat on the session.
        val assurance = sessionObject.obj("assurance")
            ?: sessionObject.takeIf { it.has("assurance_level") || it.has("assuranceLevel") }
            ?: throw IllegalArgumentException("session.assurance is required")
        val assuranceLevel = requireFirstString(
            assurance,
            arrayOf("level", "assurance_level", "assuranceLevel"),
        )
        // Only level "aal1" passes.
        requireExact(assuranceLevel, "aal1", "session.assurance.level")
        val assuranceFirstFactor = requireFirstString(
            assurance,
            arrayOf("first_factor", "assurance_first_factor", "assuranceFirstFactor"),
        )
        // Only sms_otp or password is accepted as the first factor.
        require(assuranceFirstFactor == "sms_otp" || assuranceFirstFactor == "password") {
            "session.assurance.first_factor is invalid"
        }
        // The session value is tried before the root value. If neither yields a strict boolean,
        // the parse throws.
        val tokenReplaced = sessionObject.strictBoolean("same_class_session_replaced")
            ?: json.strictBoolean("same_class_session_replaced")
            ?: throw IllegalArgumentException("session.same_class_session_replaced must be a boolean")
        // The snake_case key wins when both spellings exist. The value must be 1 to 2,592,000
        // seconds, which is 30 days, and the non-numeric sentinel fails the range. A missing value
        // is allowed only for non-canonical responses.
        val expiresInSeconds = if (sessionObject.has("expires_in") || sessionObject.has("expiresIn")) {
            val expiresIn = if (sessionObject.has("expires_in")) {
                sessionObject.long("expires_in", Long.MIN_VALUE)
            } else {
                sessionObject.long("expiresIn", Long.MIN_VALUE)
            }
            require(expiresIn in 1..2_592_000) { "session.expires_in is invalid" }
            expiresIn
        } else {
            require(!canonicalResponse) { "session.expires_in is required" }
            null
        }
        // Blank and unparseable expiry values each throw their own message.
        require(sessionExpiresAt.isNotBlank()) { "session.expires_at is required" }
        runCatching { Instant.parse(sessionExpiresAt) }
            .getOrElse { throw IllegalArgumentException("session.expires_at is invalid") }
        // requireFirstString already rejects blank ids, so this is a second guard before the
        // result is built.
        require(accountId.isNotBlank()) { "account_id is required" }
        return PelvaniaNativeMetadata(
                identityDomain = identityDomain,
                productId = productId,
                appId = appId,
                sessionClass = sessionClass,
                sessionId = nativeSessionId,
                installationId = installationId,
                accessMode = accessMode,
                assuranceLevel = assuranceLevel,
                assuranceFirstFactor = assuranceFirstFactor,
                tokenType = tokenType,
                sameClassSessionReplaced = tokenReplaced,
                registrationStatus = registrationStatus,
                expiresIn = expiresInSeconds,
            )
    }

    /**
     * A null actual value never equals the non-null expected value, so it always throws.
     */
    private fun requireExact(
        actual: String?,
        expected: String,
        name: String,
    ) {
        require(actual == expected) { "$name is invalid" }
    }

    /**
     * Resolves the stage in order: explicit authStage or auth_stage at the root then in the
     * session, then account_auth_stage, then password-setup flags or next_action, and otherwise
     * throws.
     */
    private fun readAuthStage(json: SimpleJsonObject): NativeAuthStage {
        val session = json.obj("session")
        val authStageValue = json.string("authStage")
            ?: json.string("auth_stage")
            ?: session?.string("authStage")
            ?: session?.string("auth_stage")
        // A blank explicit stage is skipped, so the lower-priority sources are consulted.
        if (!authStageValue.isNullOrBlank()) {
            return NativeAuthStage.fromWire(authStageValue)
        }
        // Only the snake_case spelling is read here, while the metadata reader accepts both
        // spellings.
        val accountAuthStage = json.string("account_auth_stage")
        when (accountAuthStage) {
            "password_setup_required" -> return NativeAuthStage.PASSWORD_SETUP
            "account_complete" -> return NativeAuthStage.COMPLETE
        }

        // next_action is trimmed and lowercased with Locale.ROOT, so " Set_Password " becomes
        // "set_password".
        val nextAction = (json.string("next_action") ?: json.string("nextAction"))
            ?.trim()
            ?.lowercase(Locale.ROOT)
        // Either flag or any of the three setup actions selects PASSWORD_SETUP. This check runs
        // before the home check.
        val requiresPasswordSetup =
            json.boolean("requires_password_setup") ||
                json.boolean("requiresPasswordSetup") ||
                nextAction == "password_setup" ||
                nextAction == "setup_password" ||
                nextAction == "set_password"
        if (requiresPasswordSetup) {
            return NativeAuthStage.PASSWORD_SETUP
        }
        // Only these two actions map to COMPLETE, and any other value falls through to the throw.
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
            // The status is looked up in four places in order: snake_case, camelCase,
            // productProfileStatus, then the nested productProfile object.
            NativeProductProfileStatus.fromWire(
                json.string("profile_status")
                    ?: json.string("profileStatus")
                    ?: json.string("productProfileStatus")
                    ?: json.obj("productProfile")?.string("profile_status"),
            )
        } else null

    private fun readProductProfileStatusSource(json: SimpleJsonObject): String? =
        json.string("productProfileStatusSource")

    /**
     * The first non-blank source is returned trimmed. The literal "native_auth" is the last
     * candidate, so the elvis after it is reached only if firstNonBlank returns null.
     */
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

    /**
     * Builds the token-free JSON layout. Native accounts get flat identity fields, a nested
     * session copy and stage-derived defaults for any missing metadata. Other providers get only
     * the shared core fields and the account block.
     */
    private fun buildRedactedMirrorJson(
        baseUrl: String,
        accountId: String,
        endpointId: String,
        expiresAt: String,
        refreshExpiresAt: String,
        authStage: String,
        displayName: String?,
        phoneNumber: String?,
        avatarUrl: String?,
        gender: String?,
        birthDate: String?,
        authProvider: String,
        productProfileStatus: NativeProductProfileStatus?,
        productProfileStatusSource: String?,
        sessionId: String?,
        installationId: String?,
        sessionClass: String?,
        identityDomain: String?,
        productId: String?,
        appId: String?,
        accessMode: String?,
        assuranceLevel: String?,
        assuranceFirstFactor: String?,
        tokenType: String?,
        sameClassSessionReplaced: Boolean?,
        registrationStatus: String?,
        expiresIn: Long?
    ): String {
        val isAccountAuth = authProvider == "platform_native_account"
        // This flag picks the onboarding defaults. With authStage equal to the PASSWORD_SETUP wire
        // value and nulls passed in, access_mode is "account_onboarding", first_factor is
        // "sms_otp", account_auth_stage is "password_setup_required" and next_action is
        // "password_setup". Otherwise they are "account_authenticated", "password",
        // "account_complete" and "continue_to_pelvania_profile".
        val setupRequired = authStage == NativeAuthStage.PASSWORD_SETUP.wireValue
        // The nested session mirror has the same field set as the storage form's session except
        // session_token.
        val sessionMirror = if (isAccountAuth) {
            simpleJsonObject(
                "session_id" to sessionId?.let(::simpleJsonString),
                "token_type" to simpleJsonString(tokenType ?: "Bearer"),
                "expires_in" to expiresIn?.toString(),
                "expires_at" to simpleJsonString(expiresAt),
                "identity_domain" to simpleJsonString(identityDomain ?: "pelvania"),
                "product_id" to simpleJsonString(productId ?: "pelvania"),
                "app_id" to simpleJsonString(appId ?: "pelvania-android"),
                "session_class" to simpleJsonString(sessionClass ?: "mobile"),
                "endpoint_id" to simpleJsonString(endpointId),
                "installation_id" to installationId?.let(::simpleJsonString),
                "access_mode" to simpleJsonString(
                    accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated"
                ),
                "assurance" to simpleJsonObject(
                    "level" to simpleJsonString(assuranceLevel ?: "aal1"),
                    "first_factor" to simpleJsonString(
                        assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password"
                    ),
                ),
                "same_class_session_replaced" to simpleJsonBoolean(sameClassSessionReplaced ?: false),
            )
        } else {
            null
        }
        // Native-only fields are given null for other providers, so both providers go through the
        // same argument list.
        return simpleJsonObject(
            "baseUrl" to simpleJsonString(baseUrl),
            "accountId" to simpleJsonString(accountId),
            "endpointId" to simpleJsonString(endpointId),
            "sessionId" to sessionId?.let(::simpleJsonString),
            "installationId" to installationId?.let(::simpleJsonString),
            "sessionClass" to sessionClass?.let(::simpleJsonString),
            "expiresAt" to simpleJsonString(expiresAt),
            "refreshExpiresAt" to refreshExpiresAt.takeIf { it.isNotBlank() }?.let(::simpleJsonString),
            "authStage" to simpleJsonString(authStage),
            "authProvider" to simpleJsonString(authProvider),
            "identity_domain" to if (isAccountAuth) {
                simpleJsonString(identityDomain ?: "pelvania")
            } else {
                null
            },
            "product_id" to if (isAccountAuth) {
                simpleJsonString(productId ?: "pelvania")
            } else {
                null
            },
            "app_id" to if (isAccountAuth) {
                simpleJsonString(appId ?: "pelvania-android")
            } else {
                null
            },
            "access_mode" to if (isAccountAuth) {
                simpleJsonString(accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated")
            } else {
                null
            },
            "assurance_level" to if (isAccountAuth) {
                simpleJsonString(assuranceLevel ?: "aal1")
            } else {
                null
            },
            "assurance_first_factor" to if (isAccountAuth) {
                simpleJsonString(assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password")
            } else {
                null
            },
            "token_type" to if (isAccountAuth) {
                simpleJsonString(tokenType ?: "Bearer")
            } else {
                null
            },
            "same_class_session_replaced" to if (isAccountAuth) {
                simpleJsonBoolean(sameClassSessionReplaced ?: false)
            } else {
                null
            },
            "registration_status" to if (isAccountAuth) {
                simpleJsonString(registrationStatus ?: "existing")
            } else {
                null
            },
            "expires_in" to expiresIn?.toString(),
            "account_lifecycle_status" to if (isAccountAuth) simpleJsonString("active") else null,
            "account_auth_stage" to if (isAccountAuth) {
                // The account auth stage is derived from authStage rather than stored, so it
                // always agrees with the stage written above it.
                simpleJsonString(if (setupRequired) "password_setup_required" else "account_complete")
            } else {
                null
            },
            "next_action" to if (isAccountAuth) {
                simpleJsonString(if (setupRequired) "password_setup" else "continue_to_pelvania_profile")
            } else {
                null
            },
            "session" to sessionMirror,
            "productProfileStatus" to productProfileStatus?.wireValue?.let(::simpleJsonString),
            "productProfileStatusSource" to productProfileStatusSource?.let(::simpleJsonString),
            "account" to simpleJsonObject(
                "id" to simpleJsonString(accountId),
                "displayName" to displayName?.let(::simpleJsonString),
                "phoneNumber" to phoneNumber?.let(::simpleJsonString),
                "avatarUrl" to avatarUrl?.let(::simpleJsonString),
                "gender" to gender?.let(::simpleJsonString),
                "birthDate" to birthDate?.let(::simpleJsonString)
            )
        )
    }

    /**
     * This has the same layout as the mirror, but it writes the access token and, for non-native
     * providers, the refresh token. The native nested session also holds session_token.
     */
    private fun buildCredentialStorageJson(
        baseUrl: String,
        accessToken: String,
        refreshToken: String,
        accountId: String,
        endpointId: String,
        expiresAt: String,
        refreshExpiresAt: String,
        authStage: String,
        displayName: String?,
        phoneNumber: String?,
        avatarUrl: String?,
        gender: String? = null,
        birthDate: String? = null,
        authProvider: String,
        productProfileStatus: NativeProductProfileStatus?,
        productProfileStatusSource: String? = null,
        sessionId: String? = null,
        installationId: String? = null,
        sessionClass: String? = null,
        identityDomain: String? = null,
        productId: String? = null,
        appId: String? = null,
        accessMode: String? = null,
        assuranceLevel: String? = null,
        assuranceFirstFactor: String? = null,
        tokenType: String? = null,
        sameClassSessionReplaced: Boolean? = null,
        registrationStatus: String? = null,
        expiresIn: Long? = null
    ): String {
        // Native detection and stage defaults are computed the same way as in the mirror, so the
        // two forms stay aligned.
        val isAccountAuth = authProvider == "platform_native_account"
        val setupRequired = authStage == NativeAuthStage.PASSWORD_SETUP.wireValue
        val sessionJson = if (isAccountAuth) {
            simpleJsonObject(
                "session_token" to simpleJsonString(accessToken),
                "session_id" to sessionId?.let(::simpleJsonString),
                "token_type" to simpleJsonString(tokenType ?: "Bearer"),
                "expires_in" to expiresIn?.toString(),
                "expires_at" to simpleJsonString(expiresAt),
                "identity_domain" to simpleJsonString(identityDomain ?: "pelvania"),
                "product_id" to simpleJsonString(productId ?: "pelvania"),
                "app_id" to simpleJsonString(appId ?: "pelvania-android"),
                "session_class" to simpleJsonString(sessionClass ?: "mobile"),
                "endpoint_id" to simpleJsonString(endpointId),
                "installation_id" to installationId?.let(::simpleJsonString),
                "access_mode" to simpleJsonString(
                    accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated"
                ),
                "assurance" to simpleJsonObject(
                    "level" to simpleJsonString(assuranceLevel ?: "aal1"),
                    "first_factor" to simpleJsonString(
                        assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password"
                    ),
                ),
                "same_class_session_replaced" to simpleJsonBoolean(sameClassSessionReplaced ?: false),
            )
        } else {
            null
        }
        // The fields are built in a list because the token keys differ by provider. The append
        // order here becomes the argument order passed to simpleJsonObject.
        val identityFields = mutableListOf<Pair<String, String?>>()
        identityFields += "baseUrl" to simpleJsonString(baseUrl)
        // Account sessions keep the access token as a session token and store no refresh token.
        if (isAccountAuth) {
            identityFields += "sessionToken" to simpleJsonString(accessToken)
            identityFields += "refreshToken" to null
        } else {
            identityFields += "accessToken" to simpleJsonString(accessToken)
            identityFields += "refreshToken" to simpleJsonString(refreshToken)
        }
        identityFields += "accountId" to simpleJsonString(accountId)
        identityFields += "endpointId" to simpleJsonString(endpointId)
        identityFields += "sessionId" to sessionId?.let(::simpleJsonString)
        identityFields += "installationId" to installationId?.let(::simpleJsonString)
        identityFields += "sessionClass" to sessionClass?.let(::simpleJsonString)
        identityFields += "expiresAt" to simpleJsonString(expiresAt)
        identityFields += "refreshExpiresAt" to refreshExpiresAt.takeIf { it.isNotBlank() }?.let(::simpleJsonString)
        identityFields += "authStage" to simpleJsonString(authStage)
        identityFields += "authProvider" to simpleJsonString(authProvider)
        identityFields += "identity_domain" to if (isAccountAuth) {
            simpleJsonString(identityDomain ?: "pelvania")
        } else {
            null
        }
        identityFields += "product_id" to if (isAccountAuth) {
            simpleJsonString(productId ?: "pelvania")
        } else {
            null
        }
        identityFields += "app_id" to if (isAccountAuth) {
            simpleJsonString(appId ?: "pelvania-android")
        } else {
            null
        }
        identityFields += "access_mode" to if (isAccountAuth) {
            simpleJsonString(accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated")
        } else {
            null
        }
        identityFields += "assurance_level" to if (isAccountAuth) {
            simpleJsonString(assuranceLevel ?: "aal1")
        } else {
            null
        }
        identityFields += "assurance_first_factor" to if (isAccountAuth) {
            simpleJsonString(assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password")
        } else {
            null
        }
        identityFields += "token_type" to if (isAccountAuth) {
            simpleJsonString(tokenType ?: "Bearer")
        } else {
            null
        }
        identityFields += "same_class_session_replaced" to if (isAccountAuth) {
            simpleJsonBoolean(sameClassSessionReplaced ?: false)
        } else {
            null
        }
        identityFields += "registration_status" to if (isAccountAuth) {
            simpleJsonString(registrationStatus ?: "existing")
        } else {
            null
        }
        // expires_in is written as a raw number token, not a JSON string, for both providers.
        identityFields += "expires_in" to expiresIn?.toString()
        identityFields += "account_lifecycle_status" to if (isAccountAuth) simpleJsonString("active") else null
        identityFields += "account_auth_stage" to if (isAccountAuth) {
            simpleJsonString(if (setupRequired) "password_setup_required" else "account_complete")
        } else {
            null
        }
        identityFields += "next_action" to if (isAccountAuth) {
            simpleJsonString(if (setupRequired) "password_setup" else "continue_to_pelvania_profile")
        } else {
            null
        }
        identityFields += "session" to sessionJson
        identityFields += "productProfileStatus" to productProfileStatus?.wireValue?.let(::simpleJsonString)
        identityFields += "productProfileStatusSource" to productProfileStatusSource?.let(::simpleJsonString)
        identityFields += "account" to simpleJsonObject(
            "id" to simpleJsonString(accountId),
            "displayName" to displayName?.let(::simpleJsonString),
            "phoneNumber" to phoneNumber?.let(::simpleJsonString),
            "avatarUrl" to avatarUrl?.let(::simpleJsonString),
            "gender" to gender?.let(::simpleJsonString),
            "birthDate" to birthDate?.let(::simpleJsonString)
        )
        // The list is spread into vararg pairs, so keys appear in the order they were appended.
        return simpleJsonObject(*identityFields.toTypedArray())
    }


    /**
     * Every value is non-null except expiresIn, which can be absent for non-canonical responses.
     */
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

    /**
     * Tries each root key in order and skips blank values, then tries the nested object's keys,
     * and throws with the first key name when all fail. Values are not trimmed. The nested "id"
     * fallback applies whenever the keys include accountId or account_id.
     */
    private fun requireFirstString(
        json: SimpleJsonObject,
        keys: Array<String>,
        nested: SimpleJsonObject? = null,
    ): String {
        return keys.firstNotNullOfOrNull { key -> json.string(key)?.takeIf(String::isNotBlank) }
            ?: nested?.run {
                keys.firstNotNullOfOrNull { key -> string(key)?.takeIf(String::isNotBlank) }
                    ?: if ("accountId" in keys || "account_id" in keys) string("id") else null
            }
            ?: throw IllegalArgumentException("${keys.first()} is required")
    }

    /**
     * Missing required keys fail first with a generic message. Any key outside allowed then fails,
     * naming the unexpected keys.
     */
    private fun SimpleJsonObject.requirePetDiaryKeys(
        required: Set<String>,
        allowed: Set<String>,
        label: String,
    ) {
        required.forEach { key ->
            require(has(key)) { "$label is missing a required field" }
        }
        val unexpected = keys().asSequence().filterNot(allowed::contains).toSet()
        require(unexpected.isEmpty()) { "$label contains unsupported fields: ${unexpected.joinToString()}" }
    }

    private fun SimpleJsonObject.requiredPetDiaryObjectList(key: String): List<SimpleJsonObject> {
        // A non-array value throws, and any non-object element rejects the whole list.
        val values = array(key) ?: throw IllegalArgumentException("$key must be an array")
        return (0 until values.length()).map { index ->
            values.obj(index) ?: throw IllegalArgumentException("$key must contain only objects")
        }
    }

    private fun SimpleJsonObject.requiredPetDiaryStringList(key: String): List<String> =
        requiredStringList(key)

    /**
     * The value is trimmed, must be 1 to 128 characters and must have no ISO control characters.
     * For example, "  d1 " gives "d1".
     */
    private fun requirePetDiaryIdentifier(value: String, field: String): String {
        val normalized = value.trim()
        require(normalized.isNotEmpty() && normalized.length <= 128) {
            "$field must be a non-empty identifier no longer than 128 characters"
        }
        require(normalized.none(Char::isISOControl)) { "$field must not contain control characters" }
        return normalized
    }

    /**
     * The trimmed value must parse as an ISO local date, and the trimmed form is returned.
     */
    private fun requirePetDiaryDate(value: String): String {
        val normalized = value.trim()
        runCatching { LocalDate.parse(normalized) }
            .getOrElse { throw IllegalArgumentException("Pet Diary date must be ISO-8601 date") }
        return normalized
    }

    /**
     * The whole string must be four digits, a dash and two digits, then the month must be 1 to 12.
     * A month of 00 or 13 throws.
     */
    private fun requirePetDiaryMonth(value: String): String {
        val normalized = value.trim()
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

    /**
     * The value must be one of the seven weekday labels, after trimming.
     */
    private fun requirePetDiaryWeekday(value: String): String {
        val normalized = value.trim()
        require(normalized in setOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")) {
            "PetDiary weekday is unsupported"
        }
        return normalized
    }

    /**
     * The ISO day of week runs from 1 (Monday) to 7 (Sunday), and 7 takes the else branch. The
     * label must match the label computed from the date.
     */
    private fun requirePetDiaryWeekdayForDate(value: String, diaryProductDate: String): String {
        val normalized = requirePetDiaryWeekday(value)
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

    /**
     * The trimmed value must parse as an Instant, and the error names the given field.
     */
    private fun requirePetDiaryInstant(value: String, field: String): String {
        val normalized = value.trim()
        runCatching { Instant.parse(normalized) }
            .getOrElse { throw IllegalArgumentException("$field must be an ISO-8601 instant") }
        return normalized
    }

    private fun SimpleJsonObject.requireString(key: String): String = requiredString(key)

    /**
     * Repeated values throw, and an empty list is allowed.
     */
    private fun SimpleJsonObject.requiredUniqueStringList(key: String): List<String> =
        requiredStringList(key).also { values ->
            require(values.size == values.distinct().size) { "$key must contain unique values" }
        }

    /**
     * Presence is checked first, so an absent key throws instead of reading a default.
     */
    private fun SimpleJsonObject.requireBoolean(key: String): Boolean {
        require(has(key)) { "$key is required" }
        return boolean(key)
    }

    /**
     * The range is 1 to Int.MAX_VALUE, so 0, negative numbers and 2147483648 throw. The
     * Long.MIN_VALUE default also fails.
     */
    private fun SimpleJsonObject.requirePositiveInt(key: String): Int {
        val value = long(key, Long.MIN_VALUE)
        require(value in 1..Int.MAX_VALUE.toLong()) { "$key must be a positive integer" }
        return value.toInt()
    }

    /**
     * The same approach with 0 allowed, and the sentinel still fails the range.
     */
    private fun SimpleJsonObject.requireNonNegativeInt(key: String): Int {
        val value = long(key, Long.MIN_VALUE)
        require(value in 0..Int.MAX_VALUE.toLong()) { "$key must be a non-negative integer" }
        return value.toInt()
    }

    /**
     * An absent key gives null, and a present key must hold a valid non-negative integer.
     */
    private fun SimpleJsonObject.optionalNonNegativeInt(key: String): Int? =
        if (has(key)) requireNonNegativeInt(key) else null

    /**
     * A value above 100 throws after the non-negative check.
     */
    private fun SimpleJsonObject.requirePercentageInt(key: String): Int {
        val value = requireNonNegativeInt(key)
        require(value <= 100) { "$key must be between 0 and 100" }
        return value
    }

    /**
     * An absent key gives null, and a present key is read with the lenient boolean().
     */
    private fun SimpleJsonObject.optionalBoolean(key: String): Boolean? =
        if (has(key)) boolean(key) else null

    /**
     * Returns the first non-blank candidate, trimmed, or null. For example, (null, "  ", " a ")
     * gives "a".
     */
    private fun firstNonBlank(vararg candidates: String?): String? =
        candidates.firstOrNull { !it.isNullOrBlank() }?.trim()
}

// Turns raw JSON strings into native auth, call, co-reading, device and relationship response objects.

// Includes the field-level validators for the response JSON (required strings,
// identifiers, dates, weekdays, numeric ranges and optional values), plus the
// PelvaniaNativeMetadata value holder that carries the parsed session metadata.
