/*
 * Loads, fetches single and removes co-reading records for the signed-in user, and turns the
 * server's JSON into CoReadingRecord values. Each repository operation runs its injected network
 * call inside withSessionRefreshRetry, which is handed the session reader, the saver and the
 * refresh call. The response body then goes to parseCoReadingRecordsPage or parseCoReadingRecord,
 * and both pass each work object to parseCanonicalCoReadingWork. fromContext wires the calls to an
 * authorized HTTP client, and the constructor defaults throw UnsupportedOperationException when an
 * unconfigured call is used. Top-level helpers derive display labels, delete actions and clamped
 * speeds from parsed records.
 */
package com.pelvania.mobile.coreadingrecords

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import com.pelvania.mobile.json.SimpleJsonObject
import java.util.Locale

/**
 * Keeps no state of its own: the session comes from currentSessionReader and every network step is
 * an injected suspend function, so the constructor arguments decide all behaviour.
 */
class CoReadingRecordsRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { unsupported("refreshSession") },
    private val listCall: suspend (NativeAuthSessionSnapshot) -> String = { unsupported("list") },
    // Without a dedicated page call, fall back to the plain list call and ignore the query.
    private val pageCall: suspend (NativeAuthSessionSnapshot, CoReadingRecordsQuery) -> String =
        { session, _ -> listCall(session) },
    private val detailCall: suspend (NativeAuthSessionSnapshot, String) -> String =
        { _, _ -> unsupported("detail") },
    private val removeRecordCall: suspend (NativeAuthSessionSnapshot, String) -> Unit =
        { _, _ -> unsupported("removeRecord") },
) : CoReadingRecordsSource {

    // Requests one page of up to 100 records and drops the paging fields, so records beyond that
    // first page are not returned by this method.
    override suspend fun load(): List<CoReadingRecord> {
        return loadPage(CoReadingRecordsQuery(limit = 100)).records
    }

    // Parsing runs inside the retry block, so a parse exception propagates through
    // withSessionRefreshRetry just as a network failure would; the same query is used if the block
    // runs again.
    override suspend fun loadPage(query: CoReadingRecordsQuery): CoReadingRecordsPage = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "暂时无法加载共读记录，请重新登录后再试。",
    ) { session ->
        parseCoReadingRecordsPage(pageCall(session, query))
    }

    // The id is trimmed and checked inside the block, so a blank id throws
    // IllegalArgumentException before removeRecordCall is invoked.
    override suspend fun removeRecord(recordId: String) = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "暂时无法移除共读记录，请重新登录后再试。",
    ) { session ->
        removeRecordCall(session, recordId.requireCoReadingRecordId())
    }

    // Gives null when the body is not a JSON object, fails to parse, lacks a workId or fails the
    // stricter media checks that includeMedia = true turns on.
    override suspend fun loadRecord(recordId: String): CoReadingRecord? = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = "暂时无法加载这条共读记录，请重新登录后再试。",
    ) { session ->
        parseCoReadingRecord(detailCall(session, recordId.requireCoReadingRecordId()))
    }

    companion object {
        /**
         * The platform auth client and the repository share one session store, so a session saved
         * by one of them is read back by the other.
         */
        fun fromContext(context: Context): CoReadingRecordsRepository {
            // Using the application context keeps the long-lived stores from holding on to an
            // Activity.
            val appContext = context.applicationContext
            val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationStore = InstallationIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // The same optional CA bytes go to both HTTP clients; null means no asset was found.
            val caPem = loadBundledDebugCaPem(appContext)
            val platformHttpClient = PelvaniaPlatformHttpClient(
                authorityHostProvider = { runtimeConfigProvider.read().platformAccountAuthorityHost },
                debugCaPem = caPem,
            )
            val platformClient = PlatformPelvaniaAuthClient(
                runtimeConfigProvider = runtimeConfigProvider::read,
                endpointIdProvider = { endpointIdStore.ensure() },
                installationIdProvider = { installationStore.ensure() },
                httpClient = platformHttpClient,
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                appVersionProvider = { "0.1.0" },
                pendingOtpAttemptStore = SecurePlatformTokenStore.fromContext(appContext),
            )
            val nativeAuthClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                debugCaPem = caPem,
            )
            return CoReadingRecordsRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = platformClient::refreshSession,
                listCall = { session ->
                    nativeAuthClient.getAuthorizedJson(
                        session = session,
                        path = coReadingRecordsPath(CoReadingRecordsQuery(limit = 100)),
                    )
                },
                pageCall = { session, query ->
                    nativeAuthClient.getAuthorizedJson(
                        session = session,
                        path = coReadingRecordsPath(query),
                    )
                },
                detailCall = { session, recordId ->
                    nativeAuthClient.getAuthorizedJson(
                        session = session,
                        path = coReadingRecordsDetailPath(recordId),
                    )
                },
                removeRecordCall = { session, recordId ->
                    nativeAuthClient.deleteAuthorizedJson(
                        session = session,
                        path = coReadingRecordsRemovePath(recordId),
                    )
                },
            )
        }

        // Returns null when the debug CA asset is not bundled.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                // use closes the asset stream even when reading throws.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}

const val CO_READING_DEFAULT_PLAYBACK_SPEED = 1f

/**
 * NaN and infinities fall back to 1; finite values are clamped to 0.5..1.5, so 2.0 becomes 1.5 and
 * 0.2 becomes 0.5.
 */
fun normalizeCoReadingScrollSpeed(speed: Float): Float {
    if (!speed.isFinite()) return CO_READING_DEFAULT_PLAYBACK_SPEED
    return speed.coerceIn(0.5f, 1.5f)
}

fun normalizeCoReadingPlaybackSpeed(speed: Float): Float = CO_READING_DEFAULT_PLAYBACK_SPEED

data class CoReadingRecords(
    val title: String,
    val summary: String,
    val readingVideo: String,
    val readingRecords: List<CoReadingRecord>,
)

/**
 * A gendered label is chosen only for the two one-directional categories with a known other party,
 * and only when the server override is absent or neutral. Otherwise a non-blank override wins, and
 * the category's defaultLabel comes last. Example: READ_TO_PARTNER with a female recipient and an
 * override containing "Ta" returns "读给她".
 */
fun categoryLabel(record: CoReadingRecord): String {
    val gender = record.getOtherUserGender()
    val preferredLabel = when (gender) {
        CoReadingRecordGender.MALE -> when (record.category) {
            CoReadingRecordCategory.READ_TO_PARTNER -> "读给他"
            CoReadingRecordCategory.READ_FROM_PARTNER -> "他读给我"
            else -> null
        }

        CoReadingRecordGender.FEMALE -> when (record.category) {
            CoReadingRecordCategory.READ_TO_PARTNER -> "读给她"
            CoReadingRecordCategory.READ_FROM_PARTNER -> "她读给我"
            else -> null
        }

        CoReadingRecordGender.UNKNOWN -> null
    }
    /**
     * An override that is null, empty or whitespace only counts as missing.
     */
    val rawLabel = record.categoryLabelOverride?.trim().takeUnless { it.isNullOrEmpty() }
    if (preferredLabel != null && (rawLabel == null || isNeutralCoReadingPartnerLabel(rawLabel))) return preferredLabel
    return rawLabel ?: record.category.defaultLabel
}

// Labels using the neutral "Ta" pronoun may be replaced by a gendered label.
private fun isNeutralCoReadingPartnerLabel(label: String): Boolean =
    label.contains("ta", ignoreCase = true)

/**
 * For READ_TO_PARTNER the other party is the recipient, and for READ_FROM_PARTNER it is the
 * reader. For TOGETHER_READ it is the first with a known gender among participants, then reader,
 * then recipient. SELF_READ and UNKNOWN have no other party and give UNKNOWN.
 */
fun CoReadingRecord.getOtherUserGender(): CoReadingRecordGender {
    val otherParticipant = when (category) {
        CoReadingRecordCategory.READ_TO_PARTNER -> recipient
        CoReadingRecordCategory.READ_FROM_PARTNER -> reader
        CoReadingRecordCategory.TOGETHER_READ -> (
            participants +
                listOfNotNull(reader, recipient)
            ).firstOrNull { participant -> participant.gender != CoReadingRecordGender.UNKNOWN }
        CoReadingRecordCategory.SELF_READ,
        CoReadingRecordCategory.UNKNOWN,
        -> null
    }
    return otherParticipant?.gender ?: CoReadingRecordGender.UNKNOWN
}

/**
 * Only SELF_READ deletes the work itself; every other category, UNKNOWN included, only removes it
 * from the co-reading records.
 */
fun resolveCoReadingRecordDeleteAction(record: CoReadingRecord): CoReadingRecordDeleteAction = when (record.category) {
    CoReadingRecordCategory.SELF_READ -> CoReadingRecordDeleteAction.DELETE_SELF_WORK
    CoReadingRecordCategory.TOGETHER_READ,
    CoReadingRecordCategory.READ_TO_PARTNER,
    CoReadingRecordCategory.READ_FROM_PARTNER,
    CoReadingRecordCategory.UNKNOWN,
    -> CoReadingRecordDeleteAction.REMOVE_FROM_CO_READING_RECORDS
}

internal fun parseCoReadingRecords(rawJson: String): List<CoReadingRecord> =
    parseCoReadingRecordsPage(rawJson).records

internal fun parseCoReadingRecord(rawJson: String): CoReadingRecord? {
    val trimmed = rawJson.trim()
    // Any body that does not start with an object brace returns null without being parsed.
    if (!trimmed.startsWith("{")) return null
    val value = runCatching { SimpleJsonObject.parse(trimmed) }.getOrNull() ?: return null
    return if (canonicalCoReadingWorkId(value) == null) {
        null
    } else {
        parseCanonicalCoReadingWork(value, includeMedia = true)
    }
}

/**
 * Unlike parseCoReadingRecord, no runCatching guards this parse, so a parse failure reaches the
 * caller.
 */
internal fun parseCoReadingRecordsPage(rawJson: String): CoReadingRecordsPage {
    val root = SimpleJsonObject.parse(rawJson)
    // Builds a filter-to-label map from the categories array. Entries missing id or label, or
    // whose trimmed lowercase id matches no wireValue, are skipped. A later entry for the same
    // filter replaces an earlier one.
    val categoryLabels = root.objectList("categories").associateNotNull { category ->
        val wireValue = category.string("id") ?: return@associateNotNull null
        val label = category.string("label") ?: return@associateNotNull null
        val filter = CoReadingRecordsCategoryFilter.entries.firstOrNull { entry ->
            entry.wireValue == wireValue.trim().lowercase(Locale.ROOT)
        } ?: return@associateNotNull null
        filter to label
    }
    // List items are parsed without the media checks. Removed records are dropped, and distinctBy
    // keeps the first item for each id.
    val records = root.objectList("items").mapNotNull { item ->
        if (canonicalCoReadingWorkId(item) == null) {
            null
        } else {
            parseCanonicalCoReadingWork(item, categoryLabels, includeMedia = false)
        }?.takeIf { it.availability != CoReadingRecordAvailability.REMOVED_FROM_CO_READING_RECORDS }
    }.distinctBy { it.id }
    return CoReadingRecordsPage(
        records = records,
        hasMore = root.boolean("hasMore"),
        nextCursor = root.string("nextCursor"),
        categoryLabels = categoryLabels,
    )
}

/**
 * Returns null when a required field is missing: workId, one of the four known categories, a
 * non-blank publishedAt, a positive durationMs or a non-blank title. It also returns null when the
 * category needs direction parties that are absent or invalid. With includeMedia set and the work
 * AVAILABLE, it further requires contentSnapshot and media with a non-blank signedUrl and a
 * positive duration. The timeline and readers lists must then be non-empty too.
 */
private fun parseCanonicalCoReadingWork(
    work: SimpleJsonObject,
    categoryLabels: Map<CoReadingRecordsCategoryFilter, String> = emptyMap(),
    includeMedia: Boolean = true,
): CoReadingRecord? {
    val id = canonicalCoReadingWorkId(work) ?: return null
    val rawCategory = work.string("category") ?: return null
    // Any other category string makes the whole work unparseable, so UNKNOWN is never produced
    // here.
    val category = when (rawCategory) {
        "two_person" -> CoReadingRecordCategory.TOGETHER_READ
        "read_for_partner" -> CoReadingRecordCategory.READ_TO_PARTNER
        "partner_read_for_me" -> CoReadingRecordCategory.READ_FROM_PARTNER
        "read_for_self" -> CoReadingRecordCategory.SELF_READ
        else -> return null
    }
    val createdAt = work.string("publishedAt")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val totalDurationMs = work.long("durationMs", 0L).takeIf { it > 0L } ?: return null
    val displayTitle = work.string("title")?.trim()?.takeIf { it.isNotEmpty() } ?: return null

    val navigation = work.obj("navigation")
    val unavailableReason = navigation?.string("unavailableReason")?.trim()?.lowercase(Locale.ROOT)
    val contentAvailability = work.string("contentAvailability")?.trim()?.lowercase(Locale.ROOT)
    // Branches are checked in order, so takedown beats expiry and expiry beats removal. For
    // example, contentAvailability lifecycle_expired together with removedFromAlbum true gives
    // UNAVAILABLE, and the record is kept.
    val availability = when {
        contentAvailability == "content_takedown" || unavailableReason == "content_takedown" ->
            CoReadingRecordAvailability.CONTENT_TAKEN_DOWN
        contentAvailability == "lifecycle_expired" || unavailableReason == "lifecycle_expired" ->
            CoReadingRecordAvailability.UNAVAILABLE
        navigation?.boolean("removedFromAlbum") == true ||
            unavailableReason == "removed_from_album" ->
            CoReadingRecordAvailability.REMOVED_FROM_CO_READING_RECORDS
        // A navigation object without canOpen counts as openable.
        navigation != null && !navigation.boolean("canOpen", true) ||
            unavailableReason == "lifecycle_expired" ->
            CoReadingRecordAvailability.UNAVAILABLE
        else ->
            CoReadingRecordAvailability.AVAILABLE
    }
    if (availability == CoReadingRecordAvailability.REMOVED_FROM_CO_READING_RECORDS) return null
    val snapshot = work.obj("contentSnapshot")
    val media = work.obj("media")
    val mediaUrl = media?.string("signedUrl")?.trim()
    // Detail loads of available works must carry playable media; list loads and unavailable works
    // skip this check.
    if (includeMedia && availability == CoReadingRecordAvailability.AVAILABLE) {
        if (snapshot == null || media == null) return null
        if (mediaUrl.isNullOrEmpty() ||
            media.long("durationMs", 0L) <= 0L ||
            work.objectList("timeline").isEmpty() ||
            work.objectList("readers").isEmpty()
        ) {
            return null
        }
    }

    // Without a contentSnapshot there are no segments, so the transcript is empty.
    val segments = snapshot?.objectList("segments").orEmpty()
    // Timeline entries are keyed by segmentId, a missing id becomes the empty key, and a later
    // entry with the same id overwrites an earlier one.
    val timelineBySegmentId = work.objectList("timeline").associateBy { item -> item.string("segmentId").orEmpty() }
    // A segment id is claimed by its first occurrence, even when that segment has no text.
    val seenSegmentIds = mutableSetOf<String>()
    val lines = segments.mapNotNull { segment ->
        val segmentId = segment.string("id")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        if (!seenSegmentIds.add(segmentId)) return@mapNotNull null
        val text = segment.string("text") ?: return@mapNotNull null
        val timeline = timelineBySegmentId[segmentId]
        // Missing or negative offsets and non-positive durations become null. endMs is offset plus
        // duration, with the offset taken as 0 when missing. For example, offset 1200 and duration
        // 800 give start 1200 and end 2000; with no offset, start is null and end is 800.
        val offsetMs = timeline?.long("offsetMs", -1L)?.takeIf { it >= 0L }
        val durationMs = timeline?.long("durationMs", -1L)?.takeIf { it > 0L }
        CoReadingRecordLine(
            index = segment.long("order", 0L).toInt(),
            text = text,
            startMs = offsetMs,
            endMs = durationMs?.let { (offsetMs ?: 0L) + it },
            segmentId = segmentId,
        )
    }.sortedBy { it.index }

    val direction = work.obj("direction")
    val readerJson = direction?.obj("reader")
    val recipientJson = direction?.obj("recipient")
    // Directional categories need both a reader and a recipient, and self reads need a reader;
    // together reads need neither.
    if (category == CoReadingRecordCategory.READ_TO_PARTNER ||
        category == CoReadingRecordCategory.READ_FROM_PARTNER
    ) {
        if (readerJson == null || recipientJson == null) return null
    } else if (category == CoReadingRecordCategory.SELF_READ) {
        if (readerJson == null) return null
    }

    val readerParticipants = work.objectList("readers")
        .mapNotNull { value -> parseCanonicalCoReadingParticipant(value) }
    val expectedParticipants = work.objectList("participants")
        .mapNotNull { value -> parseCanonicalCoReadingParticipant(value) }
    val reader = readerJson?.let { parseCanonicalCoReadingParticipant(it) }
    val recipient = recipientJson?.let { parseCanonicalCoReadingParticipant(it) }
    // A present but invalid direction object rejects the whole work instead of leaving that party
    // null.
    if (readerJson != null && reader == null) return null
    if (recipientJson != null && recipient == null) return null
    if (includeMedia && availability == CoReadingRecordAvailability.AVAILABLE && readerParticipants.isEmpty()) {
        return null
    }
    // Order matters for distinctBy: readers first, then expected participants, then reader and
    // recipient, so the first copy of each person wins.
    val participants = readerParticipants + expectedParticipants +
        listOfNotNull(reader, recipient)
    val resolvedParticipants = participants.distinctBy { participant ->
        participant.accountId.ifBlank { participant.displayName }
    }
    return CoReadingRecord(
        id = id,
        title = if (availability == CoReadingRecordAvailability.CONTENT_TAKEN_DOWN ||
            availability == CoReadingRecordAvailability.UNAVAILABLE
        ) "共读作品" else displayTitle,
        overview = if (availability == CoReadingRecordAvailability.CONTENT_TAKEN_DOWN ||
            availability == CoReadingRecordAvailability.UNAVAILABLE
        ) "" else work.string("summary") ?: snapshot?.string("summary") ?: "",
        author = if (availability == CoReadingRecordAvailability.AVAILABLE) {
            snapshot?.string("author") ?: ""
        } else {
            ""
        },
        category = category,
        categoryLabelOverride = categoryLabels[CoReadingRecordsCategoryFilter.fromWireValue(rawCategory)],
        audioUrl = mediaUrl?.takeIf { includeMedia && availability == CoReadingRecordAvailability.AVAILABLE }
            ?.ifEmpty { null },
        durationMs = media?.long("durationMs", 0L)?.takeIf { it > 0L } ?: totalDurationMs,
        occurredAt = createdAt,
        participants = resolvedParticipants,
        transcript = if (availability == CoReadingRecordAvailability.AVAILABLE) lines else emptyList(),
        availability = availability,
        reader = reader,
        recipient = recipient,
        speed = normalizeCoReadingScrollSpeed(work.double("speed", work.double("playbackSpeed", 1.0)).toFloat()),
    )
}

private fun canonicalCoReadingWorkId(value: SimpleJsonObject): String? =
    value.string("workId")?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A participant needs a non-blank accountId and displayName, while the avatar is optional and
 * gender falls back to the sex key.
 */
private fun parseCanonicalCoReadingParticipant(value: SimpleJsonObject): CoReadingRecordParticipant? {
    val accountId = value.string("accountId")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val displayName = value.string("displayName")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val avatarUrl = value.string("avatarUrl")?.trim()?.takeIf { it.isNotEmpty() }
    return CoReadingRecordParticipant(
        accountId = accountId,
        displayName = displayName,
        avatarUrl = avatarUrl,
        gender = CoReadingRecordGender.fromWireValue(value.string("gender") ?: value.string("sex")),
    )
}

/**
 * Null results are skipped, and a later pair with an equal key overwrites an earlier one.
 */
private inline fun <T, K, V> Iterable<T>.associateNotNull(transform: (T) -> Pair<K, V>?): Map<K, V> {
    return buildMap<K, V> {
        for (item in this@associateNotNull) {
            transform(item)?.let { (key, value) -> put(key, value) }
        }
    }
}

/**
 * Trims the id, so " abc " becomes "abc"; a blank id throws IllegalArgumentException.
 */
private fun String.requireCoReadingRecordId(): String =
    trim().takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException("recordId is required")

/**
 * The Nothing return type lets this call serve as the default body of any constructor lambda,
 * whatever that lambda's return type.
 */
internal fun unsupported(operation: String): Nothing =
    throw UnsupportedOperationException("CoReadingRecordsRepository.$operation is not configured.")
