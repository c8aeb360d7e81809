/*
 * Recursive-descent parser that turns one JSON text into DebugJsonObject, DebugJsonArray, String,
 * Boolean, Long or Double values, with DebugJsonObject.NULL standing for null. Every method shares
 * the one cursor, index, and moves it past whatever it consumes; because index is never reset, an
 * instance parses its text once. parseValue is the entry point and the only place that rejects
 * leftover input, while nested values go through parseNestedValue, which skips that check.
 * Malformed input throws IllegalArgumentException from require or IllegalStateException from
 * error, usually naming the index.
 */
package com.pelvania.mobile.debug

internal class DebugJsonParser(private val raw: String) {
    /**
     * Position of the next unread character in raw.
     */
    private var index = 0

    fun parseValue(): Any? {
        skipWhitespace()
        // getOrNull sends empty input to the else branch instead of throwing out of bounds.
        val value = when (raw.getOrNull(index)) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> parseLiteral("true", true)
            'f' -> parseLiteral("false", false)
            'n' -> parseLiteral("null", DebugJsonObject.NULL)
            '-', in '0'..'9' -> parseNumber()
            else -> error("Invalid JSON at index $index")
        }
        skipWhitespace()
        // Only the top level demands the whole text be used: for "1 2" the number ends at index 1,
        // whitespace is skipped to index 2, and this check fails there.
        require(index == raw.length) { "Trailing JSON content at index $index" }
        return value
    }

    private fun parseObject(): DebugJsonObject {
        expect('{')
        val value = DebugJsonObject()
        skipWhitespace()
        // An empty object returns here, so the loop always starts at a key.
        if (consumeIf('}')) return value
        while (true) {
            skipWhitespace()
            val key = parseString()
            skipWhitespace()
            expect(':')
            // The parser does not check for duplicate keys; each one is passed to put in order.
            value.put(key, parseNestedValue())
            skipWhitespace()
            if (consumeIf('}')) return value
            // A trailing comma, as in {"a":1,}, passes here but then fails in parseString at the
            // closing brace.
            expect(',')
        }
    }

    private fun parseArray(): DebugJsonArray {
        expect('[')
        val value = DebugJsonArray()
        skipWhitespace()
        if (consumeIf(']')) return value
        while (true) {
            value.put(parseNestedValue())
            skipWhitespace()
            if (consumeIf(']')) return value
            expect(',')
        }
    }

    /**
     * Same dispatch as parseValue but without the end-of-input check, because the enclosing object
     * or array continues after the value.
     */
    private fun parseNestedValue(): Any? {
        skipWhitespace()
        return when (raw.getOrNull(index)) {
            '{' -> parseObjectWithoutTrailingValidation()
            '[' -> parseArrayWithoutTrailingValidation()
            '"' -> parseString()
            't' -> parseLiteralWithoutTrailingValidation("true", true)
            'f' -> parseLiteralWithoutTrailingValidation("false", false)
            'n' -> parseLiteralWithoutTrailingValidation("null", DebugJsonObject.NULL)
            '-', in '0'..'9' -> parseNumberWithoutTrailingValidation()
            else -> error("Invalid JSON at index $index")
        }
    }

    private fun parseObjectWithoutTrailingValidation(): DebugJsonObject = parseObject()

    private fun parseArrayWithoutTrailingValidation(): DebugJsonArray = parseArray()

    private fun parseLiteral(expected: String, value: Any): Any = parseLiteralWithoutTrailingValidation(expected, value)

    private fun parseLiteralWithoutTrailingValidation(expected: String, value: Any): Any {
        require(raw.startsWith(expected, index)) { "Expected $expected at index $index" }
        index += expected.length
        return value
    }

    private fun parseNumber(): Number = parseNumberWithoutTrailingValidation()

    /**
     * Follows the JSON number grammar, so "01" stops after the 0 and the following 1 is rejected
     * by the caller.
     */
    private fun parseNumberWithoutTrailingValidation(): Number {
        val start = index
        consumeIf('-')
        if (!consumeIf('0')) {
            require(digitAt('1', '9')) { "Invalid number at index $index" }
            consumeDigits()
        }
        var integer = true
        if (consumeIf('.')) {
            require(digitAt('0', '9')) { "Invalid number fraction at index $index" }
            consumeDigits()
            integer = false
        }
        if (consumeIf('e') || consumeIf('E')) {
            integer = false
            // At most one sign is taken after the exponent marker.
            if (!consumeIf('+')) consumeIf('-')
            require(digitAt('0', '9')) { "Invalid number exponent at index $index" }
            consumeDigits()
        }
        val token = raw.substring(start, index)
        // Integers too large for Long fall back to Double, e.g. 9223372036854775808 becomes
        // 9.223372036854776E18; any fraction or exponent gives Double, so 1e2 is 100.0.
        return if (integer) token.toLongOrNull() ?: token.toDouble() else token.toDouble()
    }

    private fun parseString(): String {
        expect('"')
        return buildString {
            while (true) {
                // index moves past every character read, including the closing quote.
                val char = raw.getOrNull(index++) ?: error("Unterminated JSON string")
                if (char == '"') return@buildString
                if (char == '\\') {
                    when (val escaped = raw.getOrNull(index++) ?: error("Unterminated JSON escape")) {
                        '"', '\\', '/' -> append(escaped)
                        'b' -> append('\b')
                        'f' -> append('\u000C')
                        'n' -> append('\n')
                        'r' -> append('\r')
                        't' -> append('\t')
                        'u' -> {
                            // substring throws if fewer than four characters remain after the u.
                            val hex = raw.substring(index, index + 4)
                            require(hex.all { it in "0123456789abcdefABCDEF" }) { "Invalid unicode escape" }
                            // Each escape yields one UTF-16 code unit, so a surrogate pair arrives
                            // as two escapes appended in turn.
                            append(hex.toInt(16).toChar())
                            index += 4
                        }
                        else -> error("Invalid JSON escape at index ${index - 1}")
                    }
                } else {
                    // Raw characters below 0x20, such as a literal newline, must be escaped.
                    require(char.code >= 0x20) { "Unescaped control character in JSON string" }
                    append(char)
                }
            }
        }
    }

    private fun skipWhitespace() {
        while (true) {
            val char = raw.getOrNull(index) ?: return
            // Kotlin's isWhitespace also accepts characters beyond JSON's four, such as form feed.
            if (!char.isWhitespace()) return
            index++
        }
    }

    private fun expect(char: Char) {
        require(raw.getOrNull(index) == char) { "Expected $char at index $index" }
        index++
    }

    private fun consumeIf(char: Char): Boolean {
        if (raw.getOrNull(index) != char) return false
        index++
        return true
    }

    /**
     * Returns false at end of input, so required-digit checks fail with a message instead of an
     * index error.
     */
    private fun digitAt(start: Char, end: Char): Boolean = index < raw.length && raw[index] in start..end

    private fun consumeDigits() {
        while (index < raw.length && raw[index] in '0'..'9') index++
    }
}
