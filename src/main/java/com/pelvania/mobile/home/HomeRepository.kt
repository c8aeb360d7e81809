/*
 * Loads the home snapshot from the backend and reconciles it with locally stored mirrors.
 * HomeRepository takes every dependency as a lambda, and fromContext wires them to the session,
 * home-mirror and app-mirror stores, to an auth client for session refresh, and to a BFF client
 * whose raw JSON goes through parseHomeSnapshot. refresh needs a signed-in session and fetches
 * inside withSessionRefreshRetry. It adds a fail-closed credit snapshot when no projection was
 * accepted, strips relationship fields from the app mirror when the active space no longer
 * qualifies, and then saves the home mirror before the app mirror. The top-level helpers read JSON
 * fields under alternate key spellings and reject credit payloads that carry fields outside the
 * projection.
 */
package com.pelvania.mobile.home

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.isNativeRelationshipActiveSpaceType
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import java.time.Instant

/**
 * Tries the keys in order and returns the first one whose string lookup is non-null. For
 * ("accountId", "account_id") with only account_id present, the snake_case value is returned.
 */
internal fun SimpleJsonObject.stringAny(vararg keys: String): String? {
    keys.forEach { key ->
        string(key)?.let { return it }
    }
    return null
}

/**
 * Unlike stringAny, this picks the first key that is present, not the first that yields a value.
 * If "todayRemainingEnergy" exists but cannot be read as a long, "today_remaining_energy" is never
 * consulted, and -1 is passed to long_ as the fallback.
 */
internal fun SimpleJsonObject.longAny(vararg keys: String): Long? {
    return keys.firstOrNull { has(it) }?.let { key -> long_(key, -1L) }
}

/**
 * Only top-level keys of the credit object are checked, and one match is enough to make
 * parsePelvaniaCredit drop the whole projection.
 */
internal fun SimpleJsonObject.containsSensitiveNonProjectionFields(): Boolean {
    val sensitiveKeys = setOf(
        "creditStatus",
        "remainingCredits",
        "activeSourceType",
        "activePeriodEndAt",
        "evaluatedAt",
        "availableMilliPoints",
        "available_milli_points",
        "reservedMilliPoints",
        "reserved_milli_points",
        "usedMilliPoints",
        "used_milli_points",
        "providerCostCny",
        "provider_cost_cny",
        "phoneCredit",
        "phone_credit",
        "phonePoolCode",
        "phone_pool_code",
    )
    return keys().any { it in sensitiveKeys }
}

// Without a credit projection, fall back to an "unavailable" credit snapshot for the resolved account.
internal fun HomeMirrorSnapshot.withFailClosedEnergyProjection(
    session: NativeAuthSessionSnapshot,
): HomeMirrorSnapshot {
    // An accepted projection is kept as it is; only a missing one is replaced.
    if (pelvaniaCredit != null) return this
    // A blank or missing snapshotAt falls back to the current instant, as an ISO-8601 string.
    val snapshotAt = this.snapshotAt?.trim()?.takeIf { it.isNotEmpty() } ?: Instant.now().toString()
    // The session's account wins; the binding's account is used only when the session account
    // trims to empty.
    val accountId = session.accountId.trim().takeIf { it.isNotEmpty() } ?: binding.accountId.trim()
    // Without any account id, no unavailable snapshot is built, and pelvaniaCredit stays null.
    if (accountId.isEmpty()) return this
    return copy(pelvaniaCredit = HomePelvaniaCreditSnapshot.unavailable(accountId, snapshotAt))
}

/**
 * Clears every relationship and counterpart field, while accountId and all non-relationship fields
 * survive the copy. refresh calls this when the stored active relationship space no longer matches
 * the fetched binding.
 */
internal fun AppMirrorSnapshot.withoutRelationshipAuthority(): AppMirrorSnapshot {
    return copy(
        relationshipBound = false,
        activeSpaceId = null,
        activeSpaceType = null,
        relationshipBoundAt = null,
        counterpartAccountId = null,
        counterpartDisplayName = null,
        counterpartRemark = null,
        counterpartAvatarUrl = null,
        counterpartGender = null,
        relationshipType = null,
        relationshipLabel = null,
        relationshipMode = null,
        relationshipLifecycleEpoch = null,
        relationshipCapabilitySnapshotId = null,
        relationshipPetId = null,
        relationshipPendingJson = null,
        agentPetIdActiveSpaceId = null,
    )
}

/**
 * With this default, refresh throws UnsupportedOperationException once a session exists and a
 * refresh is attempted.
 */
private fun defaultRefreshSessionCall(): suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
    { unsupported("refreshSession") }

/**
 * With this default, any refresh that reaches the fetch step throws UnsupportedOperationException.
 */
private fun defaultGetHomeSnapshotCall(): suspend (NativeAuthSessionSnapshot) -> HomeMirrorSnapshot =
    { unsupported("getHomeSnapshot") }

/**
 * The Nothing return type lets this call stand as the body of a lambda of any result type.
 */
internal fun unsupported(methodName: String): Nothing {
    throw UnsupportedOperationException("HomeRepository missing dependency for $methodName")
}

/**
 * Every default is inert. A bare HomeRepository() reads an empty mirror, saves nothing, and its
 * refresh throws IllegalStateException because the default session reader returns null.
 */
class HomeRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val mirrorReader: () -> HomeMirrorSnapshot = { HomeMirrorSnapshot() },
    private val mirrorSaver: (HomeMirrorSnapshot) -> Unit = {},
    private val appMirrorReader: () -> AppMirrorSnapshot = { AppMirrorSnapshot() },
    private val appMirrorSaver: (AppMirrorSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
        { session -> defaultRefreshSessionCall().invoke(session) },
    private val getHomeSnapshotCall: suspend (NativeAuthSessionSnapshot) -> HomeMirrorSnapshot =
        { session -> defaultGetHomeSnapshotCall().invoke(session) },
    private val syncedAtProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Returns whatever the mirror store holds, with no network call and no session check.
    fun readMirror(): HomeMirrorSnapshot =
        mirrorReader()

    suspend fun refresh(): HomeMirrorSnapshot {
        // Fails fast, before the retry helper runs, with the same message the helper is given for
        // a missing session.
        currentSessionReader()
            ?: throw IllegalStateException("Sign in before loading home.")

        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            null,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "Sign in before loading home.",
        ) { liveSession ->
            val snapshot = getHomeSnapshotCall(liveSession).withFailClosedEnergyProjection(liveSession)
            // This is the app mirror as stored before this refresh, and it decides whether
            // existing relationship fields must be cleared.
            val storedAppSnapshot = appMirrorReader()
            val previousActiveRelationshipSpaceId = storedAppSnapshot.activeRelationshipSpaceIdOrNull()
            // A blank activeSpaceId counts as absent, so "  " behaves like null.
            val bindingSpaceId = snapshot.binding.activeSpaceId?.trim()?.takeIf { it.isNotEmpty() }
            // An empty binding account id skips the account comparison instead of failing it.
            val bindingAccountId = snapshot.binding.accountId.trim().takeIf { it.isNotEmpty() }
            // A relationship space is allowed only when the binding names a space, its type passes
            // isNativeRelationshipActiveSpaceType, and any binding account matches the session
            // account case-insensitively, so "Acc1" matches "acc1".
            val activeRelationshipAllowed = bindingSpaceId != null &&
                isNativeRelationshipActiveSpaceType(snapshot.binding.activeSpaceType) &&
                (bindingAccountId == null || bindingAccountId.equals(liveSession.accountId.trim(), ignoreCase = true))
            // Clearing happens only when a relationship space was stored before. For example,
            // stored "s1" with an allowed binding "s2" is cleared, stored "s1" with an allowed
            // binding "s1" is kept, and stored "s1" with a disallowed binding is cleared. With
            // nothing stored, the app mirror is kept as is.
            val nextAppSnapshot = if (
                previousActiveRelationshipSpaceId != null &&
                (!activeRelationshipAllowed || previousActiveRelationshipSpaceId != bindingSpaceId)
            ) {
                storedAppSnapshot.withoutRelationshipAuthority()
            } else {
                storedAppSnapshot
            }
            // The fetched space id survives only when it is allowed; otherwise the saved binding
            // carries no space.
            val normalizedBindingSpaceId = bindingSpaceId.takeIf { activeRelationshipAllowed }
            // The space type is rewritten to the literal "relationship" whenever a space id
            // survives, and to null otherwise, whatever string the server sent.
            val normalizedSnapshot = snapshot.copy(
                binding = snapshot.binding.copy(
                    activeSpaceId = normalizedBindingSpaceId,
                    activeSpaceType = if (normalizedBindingSpaceId == null) {
                        null
                    } else {
                        "relationship"
                    },
                ),
            )

            // Both saves run inside the retry block after a successful fetch, so a failed fetch
            // leaves both mirrors untouched. The home mirror is written first.
            mirrorSaver(normalizedSnapshot)
            // The account id is stored trimmed, and the sync time comes from syncedAtProvider, not
            // from the snapshot's own timestamps.
            appMirrorSaver(
                nextAppSnapshot.copy(
                    accountId = liveSession.accountId.trim(),
                    homeSyncedAtEpochMs = syncedAtProvider(),
                ),
            )
            // Callers receive the normalized snapshot, the same one that was saved, not the raw
            // fetch result.
            normalizedSnapshot
        }
    }

    companion object {
        fun fromContext(context: Context): HomeRepository {
            // Every store and client is built from the application context, so no shorter-lived
            // context is retained.
            val appContext = context.applicationContext
            val runtimeConfigResolver = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val installationStore = InstallationIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            val appMirrorStore = AppMirrorStore.fromContext(appContext)
            val mirrorStore = HomeMirrorStore.fromContext(appContext)
            // The same bundled CA bytes, or null, are given to both HTTP clients below.
            val trustedCaPemBytes = loadBundledDebugCaPem(appContext)
            val httpClient = PelvaniaPlatformHttpClient(
                authorityHostProvider = { runtimeConfigResolver.read().platformAccountAuthorityHost },
                debugCaPem = trustedCaPemBytes,
            )
            // Used here only for refreshSession; it reads and saves through the same session store
            // as the repository.
            val authClient = PlatformPelvaniaAuthClient(
                runtimeConfigProvider = runtimeConfigResolver::read,
                endpointIdProvider = { endpointStore.ensure() },
                installationIdProvider = { installationStore.ensure() },
                httpClient = httpClient,
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                pendingOtpAttemptStore = SecurePlatformTokenStore.fromContext(appContext),
            )
            // The BFF client gets its own PelvaniaPlatformHttpClient instance, configured like the
            // auth client's.
            val bffClient = HomeBffClient(
                runtimeConfigProvider = runtimeConfigResolver::read,
                httpClient = PelvaniaPlatformHttpClient(
                    authorityHostProvider = { runtimeConfigResolver.read().platformAccountAuthorityHost },
                    debugCaPem = trustedCaPemBytes,
                ),
            )
            // syncedAtProvider is left at its default, so sync times use the system clock.
            return HomeRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                mirrorReader = mirrorStore::read,
                mirrorSaver = mirrorStore::save,
                appMirrorReader = appMirrorStore::read,
                appMirrorSaver = appMirrorStore::save,
                refreshSessionCall = authClient::refreshSession,
                getHomeSnapshotCall = { session -> parseHomeSnapshot(bffClient.getHomeSnapshot(session)) },
            )
        }

        // A missing asset means no extra CA is bundled; other read errors propagate.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                // use closes the asset stream even when reading fails.
                context.assets.open("pelvania_caddy_root_ca.pem").use { input -> input.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }

        /**
         * Missing availability makes every online flag false. A missing binding leaves the
         * required strings empty and the optional ones null, expressionLayer defaults to
         * "default", and ttlMs defaults to 0. now is used only for the credit expiry check.
         */
        internal fun parseHomeSnapshot(
            rawJson: String,
            now: Instant = Instant.now(),
        ): HomeMirrorSnapshot {
            val json = SimpleJsonObject.parse(rawJson)
            val availability = json.obj("availability")
            val binding = json.obj("binding")
            return HomeMirrorSnapshot(
                availability = HomeMirrorAvailability(
                    totalOnline = availability?.boolean("totalOnline", false) ?: false,
                    deviceOnline = availability?.boolean("deviceOnline", false) ?: false,
                    appOnline = availability?.boolean("appOnline", false) ?: false,
                ),
                binding = HomeMirrorBinding(
                    accountId = binding?.string("accountId").orEmpty(),
                    endpointId = binding?.string("endpointId").orEmpty(),
                    activeSpaceId = binding?.string("activeSpaceId"),
                    deviceBinding = binding?.string("deviceBinding").orEmpty(),
                    endpointSpaceBindingMode = binding?.string("endpointSpaceBindingMode").orEmpty(),
                    endpointSpaceBindingStatus = binding?.string("endpointSpaceBindingStatus").orEmpty(),
                    activeSpaceType = binding?.string("activeSpaceType"),
                ),
                presence = json.string("presence"),
                expressionLayer = json.string("expressionLayer") ?: "default",
                batteryExpressionState = json.string("batteryExpressionState"),
                homepageEligible = json.boolean("homepageEligible", false),
                ttlMs = json.long("ttlMs", 0),
                expiresAt = json.string("expiresAt"),
                snapshotAt = json.string("snapshotAt"),
                truthSource = json.string("truthSource").orEmpty(),
                pelvaniaCredit = parsePelvaniaCredit(json.obj("pelvaniaCredit"), now),
                agentPetId = parseAgentPetId(json),
            )
        }

        private fun parseAgentPetId(json: SimpleJsonObject): String? =
            json.string("agentPetId")

        /**
         * Each failed check returns null instead of a partial snapshot, and
         * withFailClosedEnergyProjection later turns that null into an unavailable snapshot.
         */
        private fun parsePelvaniaCredit(
            value: SimpleJsonObject?,
            now: Instant,
        ): HomePelvaniaCreditSnapshot? {
            val credit = value ?: return null
            // A single extra sensitive key rejects the projection, even when every required field
            // is valid.
            if (credit.containsSensitiveNonProjectionFields()) {
                return null
            }
            val snapshotVersion = credit.stringAny("snapshotVersion", "snapshot_version").orEmpty()
            val accountId = credit.stringAny("accountId", "account_id").orEmpty()
            val productCode = credit.stringAny("productCode", "product_code").orEmpty()
            val quotaPoolCode = credit.stringAny("quotaPoolCode", "quota_pool_code").orEmpty()
            // Remaining energy is required for every status and must fit in an Int. For example,
            // 42 becomes 42, while -1 or 3000000000 makes the whole projection null.
            val todayRemainingEnergy = credit.longAny(
                "todayRemainingEnergy",
                "today_remaining_energy",
            )?.takeIf { it in 0..Int.MAX_VALUE.toLong() }?.toInt() ?: return null
            val localDate = credit.stringAny("localDate", "local_date").orEmpty()
            val timezone = credit.string("timezone").orEmpty()
            val expiresAt = credit.stringAny("expiresAt", "expires_at").orEmpty()
            val asOf = credit.stringAny("asOf", "as_of").orEmpty()
            val stateVersion = credit.stringAny("stateVersion", "state_version").orEmpty()
            // Version, product, pool and timezone must equal these exact strings. Every other
            // field only has to be non-empty, and the projection must not have expired relative to
            // now.
            if (
                snapshotVersion != "pelvania_client_energy_projection.v1" ||
                accountId.isEmpty() ||
                productCode != "pelvania" ||
                quotaPoolCode != "pelvania_credits" ||
                localDate.isEmpty() ||
                timezone != "Asia/Shanghai" ||
                expiresAt.isEmpty() ||
                asOf.isEmpty() ||
                stateVersion.isEmpty() ||
                projectionExpired(expiresAt, now)
            ) {
                return null
            }
            // Status is matched after trimming and lowercasing, so " Available " counts.
            // "available" with 0 energy becomes EXHAUSTED, "unavailable" is folded into UNKNOWN,
            // and a missing or unrecognised status rejects the projection.
            val status = when (credit.string("status")?.trim()?.lowercase()) {
                "available" -> if (todayRemainingEnergy > 0) {
                    HomePelvaniaCreditStatus.AVAILABLE
                } else {
                    HomePelvaniaCreditStatus.EXHAUSTED
                }
                "exhausted" -> HomePelvaniaCreditStatus.EXHAUSTED
                "unknown" -> HomePelvaniaCreditStatus.UNKNOWN
                "unavailable" -> HomePelvaniaCreditStatus.UNKNOWN
                else -> return null
            }
            // Any status other than AVAILABLE disables credit-required features.
            val degradationState = if (status == HomePelvaniaCreditStatus.AVAILABLE) {
                HomePelvaniaCreditDegradationState.NONE
            } else {
                HomePelvaniaCreditDegradationState.CREDIT_REQUIRED_FEATURE_DISABLED
            }
            // remainingCredits is null for UNKNOWN even though the energy value was parsed, and
            // evaluatedAt repeats asOf.
            return HomePelvaniaCreditSnapshot(
                creditStatus = status,
                accountId = accountId,
                remainingCredits = when (status) {
                    HomePelvaniaCreditStatus.AVAILABLE,
                    HomePelvaniaCreditStatus.EXHAUSTED -> todayRemainingEnergy
                    HomePelvaniaCreditStatus.UNKNOWN -> null
                },
                expiresAt = expiresAt,
                degradationState = degradationState,
                localDate = localDate,
                timezone = timezone,
                asOf = asOf,
                stateVersion = stateVersion,
                evaluatedAt = asOf,
            )
        }

    }
}
