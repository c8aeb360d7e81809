/*
 * Turns any exception raised during a local upload into a resolution that pairs a task state with
 * a failure kind. classifyLocalUploadFailure flattens the error with causeChain and tests the
 * chain in a fixed order. An auth API error is handed to classifyNativeAuthFailure, which decides
 * by HTTP status. Keyword matching runs through containsAny and validationFailureKind. Every path
 * returns a resolution.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException

/**
 * Order matters: FileNotFoundException, SocketTimeoutException and UnknownHostException are
 * IOException subclasses, so moving the IOException test up would make a missing file a retryable
 * NETWORK_UNAVAILABLE.
 */
fun classifyLocalUploadFailure(error: Throwable): LocalUploadFailureResolution {
    val chain = causeChain(error)
    // Checked before auth, so a capacity error anywhere in the chain wins over every other match.
    if (chain.any { it is LocalUploadOutboxCapacityException }) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            LocalUploadFailureKind.QUOTA_EXCEEDED,
        )
    }
    if (chain.any { it is NativeAuthSessionExpiredException }) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.PAUSED_AUTH_REQUIRED,
            LocalUploadFailureKind.SESSION_REFRESH_FAILED,
        )
    }
    // Only the outermost auth API error counts, and its result ends the search.
    chain.filterIsInstance<NativeAuthApiException>().firstOrNull()?.let { return classifyNativeAuthFailure(it) }
    // All messages in the chain are joined and lowercased once with Locale.ROOT, so keyword
    // matches don't depend on the device locale; null messages add nothing.
    val apiMessage = chain.joinToString(" ") { it.message.orEmpty() }.lowercase(Locale.ROOT)
    if (chain.any { it is FileNotFoundException }) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            LocalUploadFailureKind.LOCAL_FILE_MISSING,
        )
    }
    if (chain.any { it is SocketTimeoutException || it is TimeoutException }) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.TIMEOUT,
        )
    }
    // Text alone also counts: a message mentioning dns gives DNS_FAILURE even without an
    // UnknownHostException.
    if (chain.any { it is UnknownHostException } || apiMessage.containsAny("unknown host", "unable to resolve host", "dns")) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.DNS_FAILURE,
        )
    }
    // Format keywords win over duration keywords when both appear.
    if (chain.any { it is IllegalArgumentException }) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            when {
                apiMessage.containsAny("mime", "media type", "content type", "format") ->
                    LocalUploadFailureKind.MIME_TYPE_REJECTED
                apiMessage.containsAny("duration", "too long", "时长") ->
                    LocalUploadFailureKind.DURATION_TOO_LONG
                else -> LocalUploadFailureKind.SERVER_VALIDATION_FAILED
            },
        )
    }
    if (chain.any { it is IOException }) {
        return LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.NETWORK_UNAVAILABLE,
        )
    }
    // Unmatched errors, non-I/O ones included, are retried as network problems.
    return LocalUploadFailureResolution(
        LocalUploadTaskState.FAILED_RETRYABLE,
        LocalUploadFailureKind.NETWORK_UNAVAILABLE,
    )
}

/**
 * Exact codes come before the ranges and when takes the first match, so 422 never reaches the
 * generic 4xx branch. The text matched is the code plus the message, lowercased; a null code
 * leaves a leading space.
 */
private fun classifyNativeAuthFailure(error: NativeAuthApiException): LocalUploadFailureResolution {
    val message = "${error.code.orEmpty()} ${error.message}".lowercase(Locale.ROOT)
    return when (error.statusCode) {
        // Status 0 is retryable, the same as codes outside every listed range.
        0 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.NETWORK_UNAVAILABLE,
        )
        401 -> LocalUploadFailureResolution(
            LocalUploadTaskState.PAUSED_AUTH_REQUIRED,
            LocalUploadFailureKind.SESSION_REFRESH_FAILED,
        )
        403 -> LocalUploadFailureResolution(
            LocalUploadTaskState.PAUSED_POLICY,
            when {
                // Only 403 also matches "policy"; its state stays PAUSED_POLICY whatever the kind.
                message.containsAny("relationship", "binding", "space", "partner", "policy") ->
                    LocalUploadFailureKind.RELATIONSHIP_NOT_ACTIVE
                else -> LocalUploadFailureKind.SERVER_VALIDATION_FAILED
            },
        )
        408 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.TIMEOUT,
        )
        409 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            LocalUploadFailureKind.SLOT_CONFLICT,
        )
        413 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            LocalUploadFailureKind.QUOTA_EXCEEDED,
        )
        415 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            LocalUploadFailureKind.MIME_TYPE_REJECTED,
        )
        422 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            validationFailureKind(message),
        )
        429 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.RATE_LIMITED,
        )
        in 500..599 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.SERVER_5XX,
        )
        in 400..499 -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_TERMINAL,
            validationFailureKind(message),
        )
        else -> LocalUploadFailureResolution(
            LocalUploadTaskState.FAILED_RETRYABLE,
            LocalUploadFailureKind.NETWORK_UNAVAILABLE,
        )
    }
}

/**
 * First match wins: "file size format invalid" yields MIME_TYPE_REJECTED, not QUOTA_EXCEEDED,
 * because format is tested before size.
 */
private fun validationFailureKind(message: String): LocalUploadFailureKind = when {
    message.containsAny("mime", "media type", "content type", "format") ->
        LocalUploadFailureKind.MIME_TYPE_REJECTED
    message.containsAny("duration", "too long", "时长") ->
        LocalUploadFailureKind.DURATION_TOO_LONG
    message.containsAny("quota", "size", "too large", "storage") ->
        LocalUploadFailureKind.QUOTA_EXCEEDED
    message.containsAny("slot", "duplicate", "conflict") ->
        LocalUploadFailureKind.SLOT_CONFLICT
    message.containsAny("relationship", "binding", "space", "partner") ->
        LocalUploadFailureKind.RELATIONSHIP_NOT_ACTIVE
    else -> LocalUploadFailureKind.SERVER_VALIDATION_FAILED
}

/**
 * Case-sensitive substring test, so callers lowercase the text first.
 */
private fun String.containsAny(vararg signals: String): Boolean = signals.any { contains(it) }

/**
 * Root first, then each cause in turn; a null root gives an empty list, and the seen set ends the
 * loop if a throwable reappears in a cycle.
 */
private fun causeChain(root: Throwable?): List<Throwable> {
    val result = mutableListOf<Throwable>()
    val seen = mutableSetOf<Throwable>()
    var current = root
    while (current != null && seen.add(current)) {
        result += current
        current = current.cause
    }
    return result
}
