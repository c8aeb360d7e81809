/*
 * Converts between Java values and JSON text, in both directions, with no outside library.
 * stringify walks maps, iterables, arrays and scalars recursively, and drops anything it cannot
 * represent. parse feeds the input to a single-use Parser, which moves one shared position forward
 * as it dispatches through its nested parse methods. The input must be fully consumed, or parsing
 * fails. Objects come back as insertion-ordered maps, arrays as lists, and every number as a
 * Double.
 */
package com.platform.sdk.analytics;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AnalyticsJson {
    private AnalyticsJson() {
    }

    /**
     * Type checks run in a fixed order, so a RawJson is emitted before the String or Map branches
     * are tried. Any type that matches no branch, such as a Character or a custom object, is
     * written as the literal null.
     */
    static String stringify(Object value) {
        if (value == null) return "null";
        // The wrapped text goes into the output exactly as given, with no escaping or validation.
        if (value instanceof RawJson) return ((RawJson) value).value;
        if (value instanceof String) return "\"" + escape((String) value) + "\"";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map<?, ?>) {
            StringBuilder json = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Entries with non-String keys or null values are dropped entirely, so {"a":null}
                // serializes as {}. The first flag still tracks commas correctly because it only
                // flips after an entry is actually written.
                if (!(entry.getKey() instanceof String) || entry.getValue() == null) continue;
                if (!first) json.append(',');
                json.append('"').append(escape((String) entry.getKey())).append("\":");
                json.append(stringify(entry.getValue()));
                first = false;
            }
            return json.append('}').toString();
        }
        if (value instanceof Iterable<?>) {
            StringBuilder json = new StringBuilder("[");
            boolean first = true;
            // Unlike map values, null items are kept and written as null, so the array's length is
            // preserved.
            for (Object item : (Iterable<?>) value) {
                if (!first) json.append(',');
                json.append(stringify(item));
                first = false;
            }
            return json.append(']').toString();
        }
        // Primitive and object arrays are copied element by element into a list through reflection
        // (primitives arrive boxed). The list is then serialized by the Iterable branch.
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < length; i++) list.add(Array.get(value, i));
            return stringify(list);
        }
        return "null";
    }

    /**
     * A null input is parsed as an empty string, so it fails with "Unexpected end of JSON" instead
     * of a NullPointerException.
     */
    static Object parse(String value) {
        Parser parser = new Parser(value == null ? "" : value);
        Object parsed = parser.parseValue();
        parser.skipWhitespace();
        // Rejects input such as "1 2" or "{} x", where a valid value is followed by more
        // non-whitespace text.
        if (!parser.finished()) throw new IllegalArgumentException("Unexpected trailing JSON content");
        return parsed;
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Marks a string as already-serialized JSON so stringify splices it in verbatim. The caller is
     * responsible for it being well-formed.
     */
    static final class RawJson {
        private final String value;

        RawJson(String value) {
            this.value = value;
        }
    }

    private static final class Parser {
        private final String input;
        /**
         * Index of the next unread character. Every parse method advances it past what it consumed
         * and leaves it at the first character it did not use.
         */
        private int position;

        private Parser(String input) {
            this.input = input;
        }

        private Object parseValue() {
            skipWhitespace();
            if (finished()) throw new IllegalArgumentException("Unexpected end of JSON");
            char c = input.charAt(position);
            if (c == '{') return parseObject();
            if (c == '[') return parseArray();
            if (c == '"') return parseString();
            if (c == 't') return parseLiteral("true", Boolean.TRUE);
            if (c == 'f') return parseLiteral("false", Boolean.FALSE);
            if (c == 'n') return parseLiteral("null", null);
            // Any other leading character is attempted as a number, so stray input fails there
            // with "Invalid JSON number".
            return parseNumber();
        }

        private Map<String, Object> parseObject() {
            expect('{');
            LinkedHashMap<String, Object> out = new LinkedHashMap<String, Object>();
            skipWhitespace();
            if (consume('}')) return out;
            while (true) {
                skipWhitespace();
                String key = parseString();
                skipWhitespace();
                expect(':');
                // A repeated key overwrites the earlier value, and the key keeps the position
                // where it first appeared.
                out.put(key, parseValue());
                skipWhitespace();
                if (consume('}')) return out;
                expect(',');
            }
        }

        private List<Object> parseArray() {
            expect('[');
            List<Object> out = new ArrayList<Object>();
            skipWhitespace();
            if (consume(']')) return out;
            while (true) {
                out.add(parseValue());
                skipWhitespace();
                if (consume(']')) return out;
                expect(',');
            }
        }

        /**
         * Also serves as the key reader for objects, so a key that does not begin with a quote
         * fails in the expect call.
         */
        private String parseString() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (!finished()) {
                char c = input.charAt(position++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (finished()) throw new IllegalArgumentException("Invalid JSON escape");
                char escaped = input.charAt(position++);
                switch (escaped) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (position + 4 > input.length()) throw new IllegalArgumentException("Invalid unicode escape");
                        out.append((char) Integer.parseInt(input.substring(position, position + 4), 16));
                        position += 4;
                        break;
                    default: throw new IllegalArgumentException("Invalid JSON escape");
                }
            }
            throw new IllegalArgumentException("Unterminated JSON string");
        }

        /**
         * Scans an optional minus sign, digits, an optional fraction and an optional exponent,
         * without range checks. Any fraction or exponent makes the value decimal. For example,
         * "12" is parsed as the long 12 and returned as 12.0, while "1e3" goes through parseDouble
         * and gives 1000.0.
         */
        private Object parseNumber() {
            int start = position;
            consume('-');
            while (!finished() && Character.isDigit(input.charAt(position))) position++;
            boolean decimal = false;
            if (consume('.')) {
                decimal = true;
                while (!finished() && Character.isDigit(input.charAt(position))) position++;
            }
            if (!finished() && (input.charAt(position) == 'e' || input.charAt(position) == 'E')) {
                decimal = true;
                position++;
                if (!finished() && (input.charAt(position) == '+' || input.charAt(position) == '-')) position++;
                while (!finished() && Character.isDigit(input.charAt(position))) position++;
            }
            if (start == position) throw new IllegalArgumentException("Invalid JSON number");
            String raw = input.substring(start, position);
            // Both branches yield a Double, so callers never receive Long or Integer values from
            // parse.
            return decimal ? Double.parseDouble(raw) : Double.valueOf(Long.parseLong(raw));
        }

        /**
         * Checks only that the literal's letters are present, so "nullx" consumes "null" and
         * leaves "x" for the caller's next check to reject.
         */
        private Object parseLiteral(String literal, Object value) {
            if (!input.startsWith(literal, position)) throw new IllegalArgumentException("Invalid JSON literal");
            position += literal.length();
            return value;
        }

        private void skipWhitespace() {
            while (!finished() && Character.isWhitespace(input.charAt(position))) {
                position++;
            }
        }

        /**
         * Advances past the character only when it matches, and returns false at end of input, so
         * it is safe to use for optional tokens.
         */
        private boolean consume(char expected) {
            if (!finished() && input.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Used for required syntax. The error message names the expected character but not the
         * position.
         */
        private void expect(char expected) {
            if (!consume(expected)) throw new IllegalArgumentException("Expected '" + expected + "'");
        }

        private boolean finished() {
            return position >= input.length();
        }
    }
}
