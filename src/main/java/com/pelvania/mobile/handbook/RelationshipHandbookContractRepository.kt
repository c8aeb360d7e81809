/*
 * Wraps authenticated calls to the relationship-handbook endpoints: loading the promise echo,
 * deciding a proposal, and creating or reading an export. Each public method validates its
 * identifiers first, so bad input throws before any session lookup or network call. The request
 * then runs inside withSessionRefreshRetry, which is given the injected session reader, saver and
 * refresher plus a message for the missing-session case, and hands the block a snapshot. The block
 * calls the injected GET or POST function and passes the raw JSON to
 * RelationshipHandbookContractParser together with the requested ids, so the response can be
 * checked against what was asked for.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class RelationshipHandbookContractRepository(
  private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
  private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
  private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
  private val getAuthorizedJsonCall: suspend (NativeAuthSessionSnapshot, String) -> String,
  private val postAuthorizedJsonCall: suspend (
    NativeAuthSessionSnapshot,
    String,
    String,
    Map<String, String>
  ) -> String
) {
  /**
   * Because requireSpaceId rejects blank input, pathWithOptionalSpace always gets a non-empty id
   * here and always appends the query, e.g. "s 1" gives
   * "/relationship-handbook/promise-echo?spaceId=s+1".
   */
  suspend fun loadPromiseEcho(spaceId: String): RelationshipHandbookPromiseEcho {
    val normalizedSpaceId = requireSpaceId(spaceId)
    return withSessionRefreshRetry(
      currentSessionReader = currentSessionReader,
      sessionSaver = sessionSaver,
      refreshSessionCall = refreshSessionCall,
      missingSessionMessage = "请先登录后再查看承诺回响。"
    ) { snapshot ->
      RelationshipHandbookContractParser.parsePromiseEcho(
        rawJson = getAuthorizedJsonCall(
          snapshot,
          pathWithOptionalSpace("/relationship-handbook/promise-echo", normalizedSpaceId)
        ),
        expectedSpaceId = normalizedSpaceId
      )
    }
  }

  suspend fun decidePromiseProposal(
    proposalId: String,
    decision: RelationshipHandbookPromiseDecision
  ): RelationshipHandbookPromiseProposal {
    // The id is path-encoded below, so "a b" is sent as ".../proposals/a%20b/decisions"; the
    // original, unencoded id is what the parser compares against.
    val normalizedProposalId = requireIdentifier(proposalId, "proposalId")
    return withSessionRefreshRetry(
      currentSessionReader = currentSessionReader,
      sessionSaver = sessionSaver,
      refreshSessionCall = refreshSessionCall,
      missingSessionMessage = "请先登录后处理承诺回响。"
    ) { snapshot ->
      RelationshipHandbookContractParser.parsePromiseProposal(
        rawJson = postAuthorizedJsonCall(
          snapshot,
          "/relationship-handbook/promise-echo/proposals/${
            encodePathSegment(normalizedProposalId)
          }/decisions",
          simpleJsonObject("decision" to simpleJsonString(decision.wireValue)),
          emptyMap()
        ),
        expectedProposalId = normalizedProposalId
      )
    }
  }

  suspend fun createExport(
    exportScope: RelationshipHandbookExportScope,
    spaceId: String,
    idempotencyKey: String? = null
  ): RelationshipHandbookExport {
    val normalizedSpaceId = requireSpaceId(spaceId)
    // A key is accepted only if it is already trimmed and 1 to 512 chars: " k" trims to "k", fails
    // the equality check, and throws because the original was non-null; "" also throws; only null
    // yields no key.
    val normalizedIdempotencyKey = idempotencyKey
      ?.trim()
      ?.takeIf { it == idempotencyKey && it.length in 1..512 }
      ?: if (idempotencyKey != null) {
        throw IllegalArgumentException("relationship-handbook idempotencyKey is invalid")
      } else {
        null
      }
    // The key goes in both the JSON body and the Idempotency-Key header. Without a key the header
    // map is empty. expectedAccountId comes from the snapshot of this attempt.
    return withSessionRefreshRetry(
      currentSessionReader = currentSessionReader,
      sessionSaver = sessionSaver,
      refreshSessionCall = refreshSessionCall,
      missingSessionMessage = "请先登录后导出关系手册。"
    ) { snapshot ->
      RelationshipHandbookContractParser.parseExport(
        rawJson = postAuthorizedJsonCall(
          snapshot,
          "/relationship-handbook/exports",
          simpleJsonObject(
            "spaceId" to simpleJsonString(normalizedSpaceId),
            "format" to simpleJsonString("pdf"),
            "exportScope" to simpleJsonString(exportScope.wireValue),
            "idempotencyKey" to normalizedIdempotencyKey?.let(::simpleJsonString)
          ),
          normalizedIdempotencyKey?.let { "Idempotency-Key" to it }?.let(::mapOf)
            ?: emptyMap()
        ),
        expectedSpaceId = normalizedSpaceId,
        expectedAccountId = snapshot.accountId,
        expectedIdempotencyKey = normalizedIdempotencyKey
      )
    }
  }

  suspend fun getExport(
    exportId: String,
    spaceId: String
  ): RelationshipHandbookExport {
    // Both ids are checked before any session work, and the account to expect is read from the
    // snapshot used by each attempt, so a refreshed session is compared with its own account.
    val normalizedExportId = requireIdentifier(exportId, "exportId")
    val normalizedSpaceId = requireSpaceId(spaceId)
    return withSessionRefreshRetry(
      currentSessionReader = currentSessionReader,
      sessionSaver = sessionSaver,
      refreshSessionCall = refreshSessionCall,
      missingSessionMessage = "请先登录后查看关系手册导出状态。"
    ) { snapshot ->
      RelationshipHandbookContractParser.parseExport(
        rawJson = getAuthorizedJsonCall(
          snapshot,
          "/relationship-handbook/exports/${encodePathSegment(normalizedExportId)}"
        ),
        expectedExportId = normalizedExportId,
        expectedSpaceId = normalizedSpaceId,
        expectedAccountId = snapshot.accountId
      )
    }
  }

  private fun pathWithOptionalSpace(path: String, spaceId: String?): String {
    // Null or blank spaceId returns the bare path; otherwise the value is validated again, so
    // untrimmed input throws rather than being sent.
    val normalizedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return path
    requireSpaceId(normalizedSpaceId)
    return "$path?spaceId=${encodeQueryValue(normalizedSpaceId)}"
  }

  private fun requireSpaceId(value: String): String {
    val normalized = value.trim()
    // Input with surrounding whitespace is rejected, not trimmed, because the trimmed copy must
    // equal the original; length counts UTF-16 chars.
    require(value == normalized && normalized.length in 1..512) {
      "relationship-handbook spaceId is invalid"
    }
    return normalized
  }

  /**
   * Same rules as requireSpaceId, but the message names the field, e.g. "relationship-handbook
   * exportId is invalid".
   */
  private fun requireIdentifier(value: String, field: String): String {
    val normalized = value.trim()
    require(value == normalized && normalized.length in 1..512) {
      "relationship-handbook $field is invalid"
    }
    return normalized
  }

  /**
   * URLEncoder uses form encoding, so a space becomes "+", which form-style query parsing reads
   * back as a space.
   */
  private fun encodeQueryValue(value: String): String {
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
  }

  /**
   * Form encoding turns spaces into "+", which a path would keep literally, so they become "%20";
   * a literal "+" was already encoded as "%2B" and "/" as "%2F", so an id cannot add path
   * segments.
   */
  private fun encodePathSegment(value: String): String {
    return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
      .replace("+", "%20")
  }
}
