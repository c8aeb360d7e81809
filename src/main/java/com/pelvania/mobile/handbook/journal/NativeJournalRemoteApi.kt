/*
 * Maps the journal's remote operations onto an authorized JSON HTTP client. Each method builds a
 * path and, where needed, a JSON body, sends it through NativeAuthApiClient with the caller's
 * session snapshot, and turns the reply into journal records or outcomes. No state is kept between
 * calls, so each result depends only on the session and request passed in. listPages and
 * createPage reject a blank space id before any request is made, which is why a space id such as
 * the one from currentSpaceId is needed first.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the API client, so one instance can serve calls for any session.
 */
internal class NativeJournalRemoteApi(
    private val apiClient: NativeAuthApiClient,
) : JournalRemoteApi {

    // Only an expired session (401) is reported; any other failure means "no space".
    override suspend fun currentSpaceId(session: NativeAuthSessionSnapshot): String? = try {
        // A whitespace-only id such as "  " trims to empty and becomes null.
        apiClient.getCurrentSpace(session).id.trim().takeIf { it.isNotEmpty() }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: NativeAuthApiException) {
        // Re-throwing 401 lets the caller react to an expired session instead of seeing a missing
        // space.
        if (cause.statusCode == 401) throw cause
        null
    } catch (cause: Exception) {
        null
    }

    override suspend fun listPages(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
    ): List<JournalRemotePageRecord> {
        // A blank id fails through error() with IllegalStateException before any network call.
        val resolvedSpaceId = spaceId.trim()
            .takeIf { it.isNotEmpty() }
            ?: error("关系手账读取请求缺少 spaceId。")
        // If the reply has no "pages" array, the result is an empty list rather than a failure.
        val rawPages = JSONObject(
            apiClient.getAuthorizedJson(
                session = session,
                path = "/relationship-handbook?spaceId=${encodeJournalQuery(resolvedSpaceId)}",
            ),
        ).optJSONArray("pages") ?: JSONArray()
        return buildList {
            for (i in 0 until rawPages.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                val page = rawPages.optJSONObject(i) ?: continue
                // Missing fields get defaults: id, pageKind and visibility become "", blank owner
                // or creator ids become null, missing content becomes "{}", sortOrder becomes 0
                // and version becomes 1.
                add(
                    JournalRemotePageRecord(
                        id = page.optString("id"),
                        pageKind = page.optString("pageKind"),
                        visibility = page.optString("visibility"),
                        ownerAccountId = page.optString("ownerAccountId").ifBlank { null },
                        createdByAccountId = page.optString("createdByAccountId").ifBlank { null },
                        contentJson = (page.optJSONObject("content") ?: JSONObject()).toString(),
                        sortOrder = page.optInt("sortOrder", 0),
                        version = page.optInt("version", 1),
                    ),
                )
            }
        }
    }

    override suspend fun createPage(
        session: NativeAuthSessionSnapshot,
        request: JournalPageWriteRequest,
    ): JournalRemotePageMutation {
        // A null or blank spaceId fails with IllegalArgumentException, unlike the
        // IllegalStateException in listPages.
        val spaceId = request.spaceId?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("关系手账创建请求缺少 spaceId。")
        // JSONObject(request.contentJson) throws if the content is not a JSON object, so a bad
        // payload fails before the request is sent.
        val body = JSONObject()
            .put("spaceId", spaceId)
            .put("pageKind", request.pageKind)
            .put("visibility", request.visibility)
            .apply {
                // Sent trimmed, and only when non-blank.
                request.clientPageId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("clientPageId", it) }
            }
            .put("content", JSONObject(request.contentJson))
            .toString()
        val responseBody = apiClient.postAuthorizedJson(
            session = session,
            path = "/relationship-handbook/pages",
            body = body,
        )
        // Unlike patchPage, a reply that is not a JSON object throws here.
        val response = JSONObject(responseBody)
        return JournalRemotePageMutation(responsePageId(response))
    }

    override suspend fun patchPage(
        session: NativeAuthSessionSnapshot,
        remotePageId: String,
        request: JournalPageWriteRequest,
    ): JournalRemotePageMutation {
        val responseBody = apiClient.patchAuthorizedJson(
            session = session,
            path = "/relationship-handbook/pages/${encodeJournalPath(remotePageId)}",
            body = JSONObject()
                .apply {
                    // Omitted when null, so the patch then carries no version expectation.
                    request.expectedVersion?.let { put("expectedVersion", it) }
                }
                .put("content", JSONObject(request.contentJson))
                .toString(),
        )
        // An unparseable response body is tolerated and yields no page id.
        val normalizedPageId = runCatching { JSONObject(responseBody) }.getOrNull()?.let { responsePageId(it) }
        return JournalRemotePageMutation(normalizedPageId)
    }

    override suspend fun deletePage(
        session: NativeAuthSessionSnapshot,
        remotePageId: String,
    ): JournalRemoteDeleteOutcome {
        // Treating 404 as ALREADY_ABSENT means deleting twice succeeds, while any other API error
        // propagates.
        return try {
            apiClient.deleteAuthorizedJson(
                session = session,
                path = "/relationship-handbook/pages/${encodeJournalPath(remotePageId)}",
            )
            JournalRemoteDeleteOutcome.DELETED
        } catch (cause: NativeAuthApiException) {
            if (cause.statusCode == 404) JournalRemoteDeleteOutcome.ALREADY_ABSENT else throw cause
        }
    }

    override suspend fun createMediaUploadIntent(
        session: NativeAuthSessionSnapshot,
        request: JournalMediaUploadRequest,
    ): JournalMediaUploadIntent {
        val responseBody = apiClient.postAuthorizedJson(
            session = session,
            path = "/media/upload-intents",
            body = JSONObject()
                .put("purpose", request.purpose)
                .put("mimeType", request.mimeType)
                .put("fileName", request.fileName)
                .put("sizeBytes", request.sizeBytes)
                .apply {
                    // Sent only when non-blank and, unlike createPage, without trimming.
                    request.spaceId?.takeIf { it.isNotBlank() }?.let { put("spaceId", it) }
                }
                .toString(),
        )
        return parseMediaUploadIntent(responseBody)
    }

    override suspend fun completeMediaUpload(session: NativeAuthSessionSnapshot, mediaKey: String) {
        // The response body is ignored, so success means only that no exception was thrown.
        apiClient.postAuthorizedJson(
            session = session,
            path = "/media/upload-intents/${encodeJournalPath(mediaKey)}/complete",
            body = "{}",
        )
    }

}
