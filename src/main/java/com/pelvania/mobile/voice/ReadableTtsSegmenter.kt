/*
 * Turns streamed text deltas into short speakable segments for text-to-speech. Each append adds
 * the delta to a buffer and cuts it at sentence punctuation outside code. When no such cut fits,
 * it cuts at a code-point limit, provided that cut splits neither code nor a URL. Each cut piece
 * is stripped of Markdown and re-sliced to the limit. flushIdle and finish release the leftover
 * text only when no fence, inline code, link, URL or emphasis marker is left open; finish drops an
 * unsafe tail and closes. After finish or cancel, append, flushIdle and finish throw.
 */
package com.pelvania.mobile.voice

class ReadableTtsSegmenter(
    private val maxCharacters: Int,
    private val firstByteTimeoutMs: Long,
    private val idleFlushMs: Long,
    private val startedAtMs: Long
) {
    private val rawBuffer = StringBuilder()
    /**
     * Set only once, by the first non-empty delta; while it stays null the first-byte timeout can
     * fire.
     */
    private var firstDeltaAtMs: Long? = null
    private var lastDeltaAtMs: Long? = null
    private var closed = false
    private var cancelled = false

    init {
        require(maxCharacters > 0) { "maxCharacters must be positive" }
        require(firstByteTimeoutMs > 0L) { "firstByteTimeoutMs must be positive" }
        require(idleFlushMs > 0L) { "idleFlushMs must be positive" }
    }

    @Synchronized
    fun append(delta: String, nowMs: Long): List<String> {
        checkActive()
        if (delta.isEmpty()) return emptyList()
        firstDeltaAtMs = firstDeltaAtMs ?: nowMs
        lastDeltaAtMs = nowMs
        rawBuffer.append(delta)
        return drainCompleteSegments()
    }

    @Synchronized
    fun flushIdle(nowMs: Long): List<String> {
        checkActive()
        val last = lastDeltaAtMs ?: return emptyList()
        // With last = 1000, idleFlushMs = 500 and now = 1400, the gap of 400 is too short, so
        // nothing is flushed yet.
        if (rawBuffer.isEmpty() || nowMs - last < idleFlushMs) return emptyList()
        return if (hasUnsafeSpeakableTail(rawBuffer)) emptyList() else drainAll()
    }

    /**
     * With startedAtMs = 0 and timeout 3000, a call at now = 3000 returns true, unless a delta
     * arrived or the segmenter was closed or cancelled.
     */
    @Synchronized
    fun isFirstByteTimedOut(nowMs: Long): Boolean =
        !closed && !cancelled && firstDeltaAtMs == null && nowMs - startedAtMs >= firstByteTimeoutMs

    @Synchronized
    fun finish(): List<String> {
        checkActive()
        return if (hasUnsafeSpeakableTail(rawBuffer)) {
            rawBuffer.clear()
            emptyList()
        } else {
            drainAll()
        }.also { closed = true }
    }

    @Synchronized
    fun cancel() {
        // Unlike the other mutators, this does not call checkActive, so it may be called
        // repeatedly and after finish.
        cancelled = true
        rawBuffer.clear()
    }

    private fun drainCompleteSegments(): List<String> {
        val out = mutableListOf<String>()
        while (rawBuffer.isNotEmpty()) {
            val boundary = indexOfSpeakableBoundary(rawBuffer)
            val safeSize = safeOffsetAfterCodePoints(rawBuffer, maxCharacters)
            val cutAt = when {
                // Sentence punctuation wins when it lies within the safe size. For example, "Hi.
                // there" with limit 10 has its boundary at 3 and a safe size of -1, so the cut is
                // at 3. When neither value is positive, the loop stops and keeps the rest for
                // later deltas.
                boundary > 0 && (safeSize <= 0 || boundary <= safeSize) -> boundary
                safeSize > 0 -> safeSize
                else -> break
            }
            val raw = rawBuffer.substring(0, cutAt)
            rawBuffer.delete(0, cutAt)
            out += toSpeakableChunks(sanitizeSpeakableMarkdown(raw), maxCharacters)
        }
        return out
    }

    private fun drainAll(): List<String> {
        val out = mutableListOf<String>()
        out += drainCompleteSegments()
        if (rawBuffer.isNotEmpty()) {
            val raw = rawBuffer.toString()
            rawBuffer.clear()
            out += toSpeakableChunks(sanitizeSpeakableMarkdown(raw), maxCharacters)
        }
        return out
    }

    private fun checkActive() {
        check(!cancelled) { "readable_tts_segmenter_cancelled" }
        check(!closed) { "readable_tts_segmenter_closed" }
    }
}

private fun hasUnsafeSpeakableTail(sb: StringBuilder): Boolean {
    val text = sb.toString()
    // An odd number of triple backticks means a fenced block is still open.
    if (countOccurrences(text, "```") % 2 != 0) return true
    // Closed fences are removed so that backticks and markers inside code are not counted below.
    val prose = text.replace(Regex("(?s)```.*?```"), "")
    if (prose.count { it == '`' } % 2 != 0) return true
    val token = tokenBefore(sb, sb.length)
    if (containsUrlStart(token)) return true
    // An opening bracket after the last closing one, or "](" after the last ")", marks a link
    // still being streamed.
    if (text.lastIndexOf('[') > text.lastIndexOf(']')) return true
    if (text.lastIndexOf("](") > text.lastIndexOf(')')) return true
    if (text.endsWith("\\")) return true
    if (prose.count { it == '*' } % 2 != 0) return true
    if (prose.count { it == '_' } % 2 != 0) return true
    if (prose.count { it == '~' } % 2 != 0) return true
    return false
}

private fun indexOfSpeakableBoundary(sb: StringBuilder): Int {
    var insideFence = false
    var insideInlineCode = false
    var index = 0
    while (index < sb.length) {
        // A triple backtick flips the fence state and is skipped whole, so it never toggles inline
        // code.
        if (index + 2 < sb.length && sb.substring(index, index + 3) == "```") {
            insideFence = !insideFence
            index += 3
            continue
        }
        if (!insideFence && sb[index] == '`') insideInlineCode = !insideInlineCode
        else if (
            !insideFence &&
            !insideInlineCode &&
            sb[index] in setOf('。', '！', '？', '；', '!', '?', ';', '.', '\n')
        ) {
            if (sb[index] == '.' && containsUrlStart(tokenBefore(sb, index))) {
                index++
                continue
            }
            return index + 1
        }
        index++
    }
    return -1
}

private fun safeOffsetAfterCodePoints(sb: StringBuilder, limit: Int): Int {
    val text = sb.toString()
    // The limit is counted in code points, so offsetByCodePoints never splits a surrogate pair.
    if (text.codePointCount(0, text.length) < limit) return -1
    val offset = text.offsetByCodePoints(0, limit)
    val prefix = text.substring(0, offset)
    if (countOccurrences(prefix, "```") % 2 != 0) return -1
    if (prefix.count { it == '`' } % 2 != 0) return -1
    if (containsUrlStart(tokenBefore(sb, offset))) return -1
    return offset
}

private fun tokenBefore(sb: StringBuilder, endExclusive: Int): String {
    // The token runs from just after the last whitespace before endExclusive, or from the start of
    // the buffer, and is lowercased for the URL checks.
    val start = (endExclusive - 1 downTo 0).firstOrNull { sb[it].isWhitespace() }?.plus(1) ?: 0
    return sb.substring(start, endExclusive).lowercase()
}

private fun countOccurrences(text: String, needle: String): Int {
    var count = 0
    var start = 0
    while (true) {
        val index = text.indexOf(needle, start)
        if (index < 0) return count
        count += 1
        start = index + needle.length
    }
}

private fun containsUrlStart(token: String): Boolean =
    "http://" in token || "https://" in token || "www." in token

private fun toSpeakableChunks(input: String, maxCodePoints: Int): List<String> {
    if (input.isBlank()) return emptyList()
    val chunks = mutableListOf<String>()
    var start = 0
    while (start < input.length) {
        // Slices are taken by code points, and blank slices are skipped.
        val end = if (input.codePointCount(start, input.length) <= maxCodePoints) {
            input.length
        } else {
            input.offsetByCodePoints(start, maxCodePoints)
        }
        val chunk = input.substring(start, end)
        if (chunk.isNotBlank()) chunks += chunk
        start = end
    }
    return chunks
}

fun sanitizeSpeakableMarkdown(raw: String): String {
    val withoutActiveMarkdown = raw
        // Strip both fully closed and still-open fenced code blocks so that
        // code content never becomes speakable prose.
        .replace(Regex("(?s)```.*?```"), " ")
        .replace(Regex("(?s)```.*$"), " ")
        .replace(Regex("`[^`]*`"), " ")
        .replace(Regex("!\\[[^]]*]\\([^)]*\\)"), " ")
        .replace(Regex("\\[([^]]+)]\\([^)]*\\)"), "$1")
        .replace(Regex("(?i)https?://\\S+|www\\.\\S+"), " ")
        .replace(Regex("(?m)^\\s{0,3}(?:#{1,6}|[-*+] |\\d+[.)] )\\s*"), "")
    return withoutActiveMarkdown
        .replace(Regex("[*_~>]"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
}
