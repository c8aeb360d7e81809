/*
 * A recursive-descent JSON parser that walks source with one cursor, index, which every method
 * reads and advances. parseValue dispatches on the next non-whitespace character, and objects and
 * arrays call back into parseValue for each member. Malformed input throws
 * IllegalArgumentException. An instance is single-use: call parseValue, then skipWhitespace and
 * isAtEnd to reject trailing text, as SimpleJsonObject.parse does.
 */
package com.pelvania.mobile.json

internal class SimpleJsonParser(private val source: String) {
    /**
     * Position of the next unread character. It only moves forward and equals source.length at the
     * end.
     */
    private var index: Int = 0

    fun parseValue(): SimpleJsonValue {
        skipWhitespace()
        return when {
            isAtEnd() -> throw IllegalArgumentException("unexpected end of input")
            peek() == '{' -> parseObject()
            peek() == '[' -> parseArray()
            peek() == '"' -> SimpleJsonValue.StringValue(parseString())
            peek() == 't' || peek() == 'f' -> SimpleJsonValue.BooleanValue(parseBoolean())
            peek() == 'n' -> {
                parseNull()
                SimpleJsonValue.NullValue
            }
            // Numbers are kept as raw text, so readers choose the Int, Long or Double conversion
            // later.
            peek() == '-' || peek() in '0'..'9' -> SimpleJsonValue.NumberValue(parseNumber())
            else -> throw IllegalArgumentException("unexpected token at index $index: ${peek()}")
        }
    }

    fun skipWhitespace() {
        while (!isAtEnd() && source[index].isWhitespace()) {
            index += 1
        }
    }

    fun isAtEnd(): Boolean = index >= source.length

    private fun parseObject(): SimpleJsonValue.ObjectValue {
        expect('{')
        skipWhitespace()
        // linkedMapOf keeps document order. A repeated key replaces the earlier value but keeps
        // its first position, so {"a":1,"b":2,"a":3} gives a=3 then b=2.
        val fields = linkedMapOf<String, SimpleJsonValue>()
        if (peek() == '}') {
            index += 1
            return SimpleJsonValue.ObjectValue(fields)
        }
        // After a comma another key is required, so {"a":1,} fails when parseString's expect meets
        // '}'.
        while (true) {
            skipWhitespace()
            val key = parseString()
            skipWhitespace()
            expect(':')
            fields[key] = parseValue()
            skipWhitespace()
            when (peek()) {
                ',' -> index += 1
                '}' -> {
                    index += 1
                    return SimpleJsonValue.ObjectValue(fields)
                }
                else -> throw IllegalArgumentException("unexpected object separator at index $index")
            }
        }
    }

    private fun parseArray(): SimpleJsonValue.ArrayValue {
        expect('[')
        skipWhitespace()
        val items = mutableListOf<SimpleJsonValue>()
        if (peek() == ']') {
            index += 1
            return SimpleJsonValue.ArrayValue(items)
        }
        // Likewise [1,] fails: parseValue meets ']' and reports an unexpected token.
        while (true) {
            items += parseValue()
            skipWhitespace()
            when (peek()) {
                ',' -> index += 1
                ']' -> {
                    index += 1
                    return SimpleJsonValue.ArrayValue(items)
                }
                else -> throw IllegalArgumentException("unexpected array separator at index $index")
            }
        }
    }

    private fun parseString(): String {
        expect('"')
        val builder = StringBuilder()
        while (!isAtEnd()) {
            // index is advanced before the character is examined, which is why the error below
            // reports index - 1.
            val char = source[index++]
            when {
                char == '"' -> return builder.toString()
                char != '\\' -> {
                    // Raw characters below U+0020, such as a literal newline or tab, are rejected;
                    // they must arrive escaped.
                    if (char.code < 0x20) {
                        throw IllegalArgumentException("unescaped control character in JSON string at index ${index - 1}")
                    }
                    builder.append(char)
                }
                else -> builder.append(parseEscapeSequence())
            }
        }
        throw IllegalArgumentException("unterminated string")
    }

    private fun parseEscapeSequence(): Char {
        if (isAtEnd()) throw IllegalArgumentException("unterminated escape sequence")
        return when (val escaped = source[index++]) {
            '"', '\\', '/' -> escaped
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> parseUnicodeEscape()
            else -> throw IllegalArgumentException("unsupported escape sequence: \\$escaped")
        }
    }

    private fun parseUnicodeEscape(): Char {
        // Takes exactly the next four characters as hexadecimal. minOf keeps substring in range
        // when fewer remain, so a truncated escape at the end throws the invalid-escape error.
        // Each escape yields one UTF-16 unit, so a surrogate pair written as two escapes becomes
        // two chars.
        val hex = source.substring(index, minOf(index + 4, source.length))
        if (hex.length < 4) throw IllegalArgumentException("invalid unicode escape")
        index += 4
        return hex.toInt(16).toChar()
    }

    private fun parseBoolean(): Boolean {
        return when {
            // Only the exact lowercase literals match, so "tru" or "True" throws.
            source.startsWith("true", index) -> {
                index += 4
                true
            }
            source.startsWith("false", index) -> {
                index += 5
                false
            }
            else -> throw IllegalArgumentException("invalid boolean at index $index")
        }
    }

    private fun parseNull() {
        if (!source.startsWith("null", index)) throw IllegalArgumentException("invalid null at index $index")
        index += 4
    }

    /**
     * Scans an optional minus, digits, an optional fraction and an optional exponent, and returns
     * the matched slice. For "-12.5e+3," it stops before the comma and returns "-12.5e+3".
     */
    private fun parseNumber(): String {
        val start = index
        if (peek() == '-') index += 1
        while (!isAtEnd() && peek().isDigit()) index += 1
        if (!isAtEnd() && peek() == '.') {
            index += 1
            while (!isAtEnd() && peek().isDigit()) index += 1
        }
        if (!isAtEnd() && (peek() == 'e' || peek() == 'E')) {
            index += 1
            if (!isAtEnd() && (peek() == '+' || peek() == '-')) index += 1
            while (!isAtEnd() && peek().isDigit()) index += 1
        }
        return source.substring(start, index)
    }

    private fun expect(expected: Char) {
        // Whitespace is skipped first, so callers may expect a delimiter directly after a value or
        // separator.
        skipWhitespace()
        if (peek() != expected) {
            throw IllegalArgumentException("expected '$expected' at index $index")
        }
        index += 1
    }

    private fun peek(): Char {
        // Reading past the end throws, so the object and array loops that call peek need no bounds
        // checks of their own.
        if (isAtEnd()) throw IllegalArgumentException("unexpected end of input")
        return source[index]
    }
}
