/*
 * Serves the account routes from maps held in this object: sign-in by one-time code or password,
 * password setup, change and reset, deletion requests, the product profile, active spaces, client
 * config and analytics sessions. Codes, tokens and sessions come from the Backend it is given, and
 * each rejected request goes through fail with a status and an error code. Accounts, challenges,
 * spaces and analytics counts exist only in these maps, so they last only as long as the object.
 */
package backend

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The account service (a plain stand-in of its sign-in rules; OTP codes are printed where an SMS would
 * go), the product profile on the BFF, client config, analytics and the active space.
 */
class AccountArea(private val backend: Backend) : Area {
    class Account(val id: String, val phone: String) {
        var passwordHash: String? = null
        var lifecycle = "active"
        var createdBySession: String? = null
        var nickname: String? = null
        var avatarMediaKey: String? = null
        var sex: String? = null
        var birthDate: String? = null
        var profileVersion = 0
        var profileUpdatedAt: Instant = now()
        val complete get() = passwordHash != null
    }

    class ActiveSpace(val spaceId: String, val spaceType: String, val relationshipType: String? = null, val relationshipLabel: String? = null) {
        var switchedAt: Instant = now()
    }

    private class Challenge(val id: String, val phone: String, val code: String, val purpose: String, val expiresAt: Instant) {
        var attempts = 0
        var used = false
    }

    private class Policy(val scope: String, val code: String, val version: String, val title: String, val body: String) {
        val sha256 = sha256(body)
        val effectiveAt = "2025-01-01T00:00:00Z"
    }

    private val policies = listOf(
        Policy("legal", "user_agreement", "2025-01", "用户协议",
            "聆伴用户协议\n一、你使用聆伴的服务，即表示同意本协议。\n二、请妥善保管你的账号与密码，不得转借他人。\n三、你发布的内容由你负责，不得违反法律法规。\n四、我们可能更新本协议，更新后会请你重新确认。"),
        Policy("privacy", "privacy_policy", "2025-01", "隐私政策",
            "聆伴隐私政策\n一、我们收集你的手机号用于登录，收集你填写的资料用于展示。\n二、你与伴侣之间的内容只在你们之间可见。\n三、你可以随时在“账号与安全”中注销账号。\n四、我们不会向第三方出售你的个人信息。"),
    )

    val accounts = mutableMapOf<String, Account>()
    private val byPhone = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val activeSpaces = mutableMapOf<String, ActiveSpace>()
    private val spaces = mutableMapOf<String, MutableMap<String, ActiveSpace>>()
    private val analyticsTokens = mutableMapOf<String, String>()

    /** Analytics events accepted, per account. */
    val analyticsEvents = mutableMapOf<String, Int>()

    fun account(accountId: String): Account = accounts[accountId] ?: fail(404, "ACCOUNT_NOT_FOUND", "no such account")

    fun accountByPhone(phone: String): Account? = byPhone[phone]

    /** Lets [accountId] switch to [space] (other areas call this when a space is made for the account). */
    fun addSpace(accountId: String, space: ActiveSpace, activate: Boolean = true) {
        spaces.getOrPut(accountId) { mutableMapOf() }[space.spaceId] = space
        if (activate) activeSpaces[accountId] = space.also { it.switchedAt = now() }
    }

    fun activeSpace(accountId: String): ActiveSpace? = activeSpaces[accountId]

    override fun register(routes: Routes) {
        routes.get("/v2/pelvania/consents/registry") { json("items" to policies.map { registryItem(it) }) }
        routes.get("/v2/pelvania/consents/policy-documents") {
            json("items" to policies.map { JsonObject(registryItem(it) + json("title" to it.title, "policy_body" to it.body)) })
        }
        routes.post("/v2/pelvania/auth/otp/send", ::sendOtp)
        routes.post("/v2/pelvania/auth/otp/verify", ::verifyOtp)
        routes.post("/v2/pelvania/auth/password/login", ::login)
        routes.post("/v2/pelvania/auth/password/setup", ::setupPassword)
        routes.post("/v2/pelvania/auth/password/change", ::changePassword)
        routes.post("/v2/pelvania/auth/password/reset/otp/send", ::sendResetOtp)
        routes.post("/v2/pelvania/auth/password/reset", ::resetPassword)
        routes.post("/v2/pelvania/auth/logout") { call ->
            if (call.string("scope") != "current_session") fail(400, "INVALID_REQUEST", "scope must be current_session")
            val token = call.session.token
            json("revoked" to true, "scope" to "current_session", "sessions_revoked" to backend.revokeSessions { it.token == token })
        }
        routes.post("/v2/pelvania/account/deletion/request", ::requestDeletion)
        routes.get("/mobile/v1/products/pelvania/profile") { call -> profileJson(account(call.accountId)) }
        routes.patch("/mobile/v1/products/pelvania/profile", ::patchProfile)
        routes.get("/accounts/me/active-space") { call -> activeSpaceJson(call.accountId) }
        routes.put("/accounts/me/active-space") { call ->
            val space = spaces[call.accountId]?.get(call.string("spaceId")) ?: fail(404, "SPACE_NOT_FOUND", "not a space of this account")
            addSpace(call.accountId, space)
            activeSpaceJson(call.accountId)
        }
        routes.get("/mobile/v1/products/pelvania/client-config", ::clientConfig)
        routes.post("/mobile/v1/analytics/sessions") { call ->
            val token = Backend.randomToken(40).also { analyticsTokens[it] = call.accountId }
            json("session_id" to "ans_" + UUID.randomUUID(), "analytics_token" to token,
                "policy" to json("collection_enabled" to true, "upload_enabled" to true, "max_batch_events" to 50))
        }
        routes.post("/mobile/v1/analytics/events/batch") { call ->
            val accountId = call.bearer?.let { analyticsTokens[it] ?: backend.sessions[it]?.accountId } ?: fail(401, "UNAUTHENTICATED", "unknown analytics credential")
            val count = (call.body["events"] as? JsonArray)?.size ?: 0
            analyticsEvents[accountId] = (analyticsEvents[accountId] ?: 0) + count
            json("batch_id" to call.optString("batch_id"), "accepted" to count)
        }
    }

    private fun registryItem(policy: Policy) = json(
        "product_id" to "pelvania", "scope" to policy.scope, "consent_code" to policy.code, "policy_version" to policy.version,
        "policy_body_sha256" to policy.sha256, "effective_at" to policy.effectiveAt, "required" to true,
    )

    // ---- sign-in ----

    private fun phoneOf(call: Call): String =
        call.string("phone").takeIf { Regex("^\\+[1-9]\\d{7,14}$").matches(it) } ?: fail(400, "PHONE_INVALID", "phone must be E.164")

    private class Endpoint(val endpointId: String, val installationId: String)

    private fun endpointOf(call: Call): Endpoint {
        val context = call.obj("endpoint_context")
        val expected = mapOf("identity_domain" to "pelvania", "product_id" to "pelvania", "app_id" to "pelvania-android", "session_class" to "mobile")
        if (expected.any { (k, v) -> context.str(k) != v }) fail(400, "ENDPOINT_CONTEXT_INVALID", "endpoint_context does not name this app")
        val endpointId = context.str("endpoint_id")?.takeIf { it.isNotBlank() } ?: fail(400, "ENDPOINT_CONTEXT_INVALID", "endpoint_id is required")
        val installationId = context.str("installation_id")?.takeIf { it.isNotBlank() } ?: fail(400, "ENDPOINT_CONTEXT_INVALID", "installation_id is required")
        return Endpoint(endpointId, installationId)
    }

    /** The consents a sign-in accepts must be the current versions of both policies. */
    private fun requireCurrentConsents(call: Call) {
        val accepted = (call.body["accepted_consents"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val current = policies.all { policy ->
            accepted.any {
                it.str("product_id") == "pelvania" && it.str("scope") == policy.scope && it.str("consent_code") == policy.code &&
                    it.str("policy_version") == policy.version && it.str("policy_body_sha256") == policy.sha256 && it.str("decision") == "accepted"
            }
        }
        if (!current) fail(409, "CONSENT_RECONFIRMATION_REQUIRED", "请阅读并同意最新的用户协议与隐私政策")
    }

    private fun newChallenge(phone: String, purpose: String, send: Boolean): JsonElement {
        val challenge = Challenge("chl_" + Backend.randomToken(28), phone, Backend.randomDigits(6), purpose, now().plusSeconds(OTP_SECONDS))
        challenges[challenge.id] = challenge
        if (send) backend.sendSms(phone, challenge.code, purpose) else println("[backend stand-in SMS] $phone has no account: no $purpose code sent")
        return json("purpose" to purpose, "challenge_id" to challenge.id, "expires_in" to OTP_SECONDS, "retry_after" to OTP_RETRY_SECONDS)
    }

    private fun sendOtp(call: Call): JsonElement {
        val phone = phoneOf(call)
        if (call.string("purpose") != "login_register") fail(400, "OTP_PURPOSE_UNSUPPORTED", "purpose must be login_register")
        endpointOf(call)
        requireCurrentConsents(call)
        return newChallenge(phone, "login_register", send = true)
    }

    private fun sendResetOtp(call: Call): JsonElement {
        val phone = phoneOf(call)
        endpointOf(call)
        // Whether the phone has an account isn't told: the answer is the same, only no SMS goes out.
        return newChallenge(phone, "password_reset", send = byPhone[phone]?.complete == true)
    }

    /** Spends the challenge when [code] is its code; a wrong code counts against it. */
    private fun consumeChallenge(call: Call, phone: String, purpose: String): Challenge {
        val challenge = challenges[call.string("challenge_id")]?.takeIf { it.phone == phone && it.purpose == purpose && !it.used }
            ?: fail(400, "OTP_CHALLENGE_INVALID", "验证码无效，请重新获取")
        if (challenge.expiresAt.isBefore(now()) || challenge.attempts >= OTP_ATTEMPTS) fail(400, "OTP_EXPIRED", "验证码已失效，请重新获取")
        if (call.string("code") != challenge.code) {
            challenge.attempts++
            fail(400, "OTP_INVALID", "验证码错误")
        }
        challenge.used = true
        return challenge
    }

    private fun verifyOtp(call: Call): JsonElement {
        val phone = phoneOf(call)
        if (call.string("purpose") != "login_register") fail(400, "OTP_PURPOSE_UNSUPPORTED", "purpose must be login_register")
        val endpoint = endpointOf(call)
        consumeChallenge(call, phone, "login_register")
        val existing = byPhone[phone]
        val account = existing ?: Account("acc_" + Backend.randomToken(20), phone).also {
            accounts[it.id] = it
            byPhone[phone] = it
        }
        requireActive(account)
        return signIn(account, endpoint, "sms_otp", newlyCreated = existing == null)
    }

    private fun requireActive(account: Account) {
        if (account.lifecycle != "active") fail(403, "ACCOUNT_DELETION_REQUESTED", "账号已申请注销")
    }

    /** Issues a mobile session; one on the same endpoint is replaced. */
    private fun signIn(account: Account, endpoint: Endpoint, firstFactor: String, newlyCreated: Boolean): JsonObject {
        val replaced = backend.revokeSessions { it.accountId == account.id && it.endpointId == endpoint.endpointId } > 0
        val session = backend.issueSession(account.id, endpoint.endpointId, endpoint.installationId, firstFactor, account.complete)
        if (newlyCreated) account.createdBySession = session.id
        return sessionJson(account, session, replaced)
    }

    private fun sessionJson(account: Account, session: Backend.Session, replaced: Boolean = false) = json(
        "account_id" to account.id, "identity_domain" to "pelvania", "product_id" to "pelvania",
        "account_lifecycle_status" to account.lifecycle,
        "registration_status" to if (account.createdBySession == session.id) "newly_created" else "existing",
        "account_auth_stage" to if (session.complete) "account_complete" else "password_setup_required",
        "session" to json(
            "session_token" to session.token, "session_id" to session.id, "token_type" to "Bearer",
            "expires_in" to Backend.SESSION_SECONDS, "expires_at" to session.expiresAt.toString(),
            "identity_domain" to "pelvania", "product_id" to "pelvania", "app_id" to "pelvania-android", "session_class" to "mobile",
            "endpoint_id" to session.endpointId, "installation_id" to session.installationId,
            "access_mode" to if (session.complete) "account_authenticated" else "account_onboarding",
            "assurance" to json("level" to "aal1", "first_factor" to session.firstFactor),
            "same_class_session_replaced" to replaced,
        ),
    )

    private fun login(call: Call): JsonElement {
        val phone = phoneOf(call)
        val endpoint = endpointOf(call)
        requireCurrentConsents(call)
        val account = byPhone[phone]?.takeIf { it.passwordHash == hash(it.id, call.string("password")) }
            ?: fail(401, "INVALID_CREDENTIALS", "手机号或密码错误")
        requireActive(account)
        val session = signIn(account, endpoint, "password", newlyCreated = false)
        return json("session" to JsonObject(json("stage" to "complete") + session))
    }

    private fun requirePasswordRules(password: String) {
        if (password.length !in 8..32 || password.none(Char::isLetter) || password.none(Char::isDigit)) {
            fail(400, "PASSWORD_POLICY", "密码需为 8-32 位，且包含字母和数字")
        }
    }

    private fun setupPassword(call: Call): JsonElement {
        val session = call.session
        val account = account(session.accountId)
        if (account.complete) fail(409, "PASSWORD_ALREADY_SET", "password is already set")
        if (call.string("endpoint_id") != session.endpointId) fail(400, "ENDPOINT_MISMATCH", "endpoint_id is not this session's")
        val password = call.string("password").also(::requirePasswordRules)
        account.passwordHash = hash(account.id, password)
        session.complete = true
        return sessionJson(account, session)
    }

    private fun changePassword(call: Call): JsonElement {
        val session = call.session
        if (!session.complete) fail(403, "ACCOUNT_INCOMPLETE", "account setup is not complete")
        val account = account(session.accountId)
        if (account.passwordHash != hash(account.id, call.string("current_password"))) fail(403, "CURRENT_PASSWORD_INVALID", "当前密码不正确")
        val password = call.string("new_password").also(::requirePasswordRules)
        account.passwordHash = hash(account.id, password)
        val others = backend.revokeSessions { it.accountId == account.id && it.token != session.token }
        return json("changed" to true, "session_id" to session.id, "sessions_revoked" to others, "reauthentication_required" to false)
    }

    private fun resetPassword(call: Call): JsonElement {
        val phone = phoneOf(call)
        endpointOf(call)
        consumeChallenge(call, phone, "password_reset")
        val account = byPhone[phone]?.takeIf { it.complete } ?: fail(400, "OTP_CHALLENGE_INVALID", "验证码无效，请重新获取")
        account.passwordHash = hash(account.id, call.string("new_password").also(::requirePasswordRules))
        val revoked = backend.revokeSessions { it.accountId == account.id }
        return json("reset" to true, "reauthentication_required" to true, "sessions_revoked" to revoked)
    }

    private fun requestDeletion(call: Call): JsonElement {
        val session = call.session
        if (!session.complete || session.firstFactor != "password") fail(403, "REAUTHENTICATION_REQUIRED", "请使用密码重新登录后再注销")
        if (call.string("confirmation") != "DELETE_LINGBAN_ACCOUNT") fail(400, "CONFIRMATION_INVALID", "confirmation is wrong")
        val account = account(session.accountId)
        account.lifecycle = "deletion_requested"
        val requestedAt = now()
        return json(
            "account_id" to account.id, "identity_domain" to "pelvania", "product_id" to "pelvania",
            "deletion_request_id" to "del_" + UUID.randomUUID(), "account_lifecycle_status" to "deletion_requested",
            "deletion_status" to "cooling_off", "revocation_status" to "completed",
            "sessions_revoked" to backend.revokeSessions { it.accountId == account.id }, "reauthentication_required" to true,
            "next_action" to "manage_account_deletion", "idempotent" to false, "requested_at" to requestedAt.toString(),
            "effective_after" to requestedAt.plusSeconds(DELETION_COOLING_OFF_SECONDS).toString(), "cancellation_allowed" to true,
        )
    }

    // ---- product profile ----

    fun profileJson(account: Account) = json(
        "account_id" to account.id, "product_id" to "pelvania",
        "profile_status" to if (account.nickname != null) "complete" else "incomplete",
        "profile" to JsonObject(
            listOfNotNull(
                account.nickname?.let { "nickname" to toJson(it) },
                account.avatarMediaKey?.let { "avatar_media_key" to toJson(it) },
                "sex" to toJson(account.sex), "birth_date" to toJson(account.birthDate),
                "profile_version" to toJson(account.profileVersion.toString()), "updated_at" to toJson(account.profileUpdatedAt.toString()),
            ).toMap(),
        ),
    )

    private fun patchProfile(call: Call): JsonElement {
        val account = account(call.accountId)
        val unknown = call.body.keys - setOf("nickname", "avatar_media_key", "sex", "birth_date")
        if (unknown.isNotEmpty()) fail(400, "PROFILE_FIELD_UNKNOWN", "unknown profile fields: $unknown")
        val nickname = if (call.has("nickname")) call.string("nickname").trim().takeIf { it.length in 1..80 } ?: fail(400, "NICKNAME_INVALID", "昵称需为 1-80 个字") else account.nickname
        val sex = if (call.has("sex")) call.optString("sex")?.also {
            if (it !in setOf("male", "female", "other", "prefer_not_to_say")) fail(400, "SEX_INVALID", "sex is invalid")
        } else account.sex
        val birthDate = if (call.has("birth_date")) call.optString("birth_date")?.also {
            val date = runCatching { LocalDate.parse(it) }.getOrNull()
            if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(it) || date == null || date < LocalDate.of(1900, 1, 1) || date > LocalDate.now(ZoneOffset.UTC)) {
                fail(400, "BIRTH_DATE_INVALID", "birth_date is invalid")
            }
        } else account.birthDate
        val avatar = when {
            !call.has("avatar_media_key") -> account.avatarMediaKey
            call.body["avatar_media_key"] is JsonNull -> null
            else -> call.string("avatar_media_key").also { key ->
                val media = backend.media(key)
                if (media == null || media.ownerId != account.id || media.purpose != "avatar") fail(400, "AVATAR_MEDIA_INVALID", "avatar is not an uploaded avatar of this account")
            }
        }
        account.nickname = nickname
        account.sex = sex
        account.birthDate = birthDate
        account.avatarMediaKey = avatar
        account.profileVersion++
        account.profileUpdatedAt = now()
        return profileJson(account)
    }

    // ---- home, active space, client config ----

    private fun activeSpaceJson(accountId: String): JsonElement {
        val space = activeSpaces[accountId]
        return json(
            "accountId" to accountId, "activeSpaceId" to space?.spaceId, "activeSpaceType" to space?.spaceType,
            "relationshipType" to space?.relationshipType, "relationshipLabel" to space?.relationshipLabel, "switchedAt" to space?.switchedAt?.toString(),
        )
    }

    private fun clientConfig(call: Call): JsonElement {
        val account = account(call.accountId)
        call.requireAttestation("product_client_config.read")
        val version = call.headers["X-Platform-App-Version"].orEmpty()
        val tooOld = version.split('.').mapNotNull(String::toIntOrNull).let { parts -> parts.size == 3 && parts.zip(MINIMUM_VERSION).firstOrNull { it.first != it.second }?.let { it.first < it.second } == true }
        return json(
            "config_version" to "1", "product_id" to "pelvania", "app_id" to (call.headers["X-Platform-App-Id"] ?: "pelvania-android"),
            "platform" to "android", "registration_status" to if (account.complete) "active" else "provisional",
            "version_policy" to json("minimum_version" to MINIMUM_VERSION.joinToString("."), "recommended_version" to MINIMUM_VERSION.joinToString("."), "update_required" to tooOld),
            "feature_flags" to json(),
        )
    }

    companion object {
        const val OTP_SECONDS = 300L
        const val OTP_RETRY_SECONDS = 60
        const val OTP_ATTEMPTS = 5
        const val DELETION_COOLING_OFF_SECONDS = 15L * 24 * 3600
        const val HOME_TTL_MS = 30_000L
        val MINIMUM_VERSION = listOf(0, 1, 0)

        fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun hash(accountId: String, password: String) = sha256("$accountId:$password")
    }
}
