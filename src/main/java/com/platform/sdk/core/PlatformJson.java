/*
 * Each reader runs the Parser over the whole text, builds Obj, Num, List, String, Boolean or NULL
 * values, then checks the one field asked for. Nothing is cached, so reading n fields parses the
 * text n times. Nested objects keep their source text in Obj.raw, which object readers hand back
 * for callers to read deeper. escape goes the other way, turning a Java string into the body of a
 * JSON string literal without the surrounding quotes.
 */
package com.platform.sdk.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and string escaper for platform payloads. Readers take the JSON text of one
 * object and a field name; nested objects are handed back as their own JSON text. Every failure
 * (bad JSON, missing field, wrong type) is an IllegalArgumentException, except that the optional
 * readers (stringField, longField, booleanField, objectField) give null for text that holds no
 * JSON object, so an error body of any shape can be probed for its ids.
 */
public final class PlatformJson {
    /**
     * Marker for a JSON null, so a present null differs from an absent key, for which Map.get
     * gives Java null. optional turns it back into null and isNullField compares against it.
     */
    private static final Object NULL = new Object();

    private PlatformJson() {
    }

    public static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8);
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
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.toString();
    }

    /** A present, non-empty string. */
    public static String requiredString(String json, String field) {
        // A missing field, a non-string and an empty string all fail; "" gets the same "is
        // required" message as an absent field.
        String value = requiredStringAllowEmpty(json, field);
        if (value.isEmpty()) throw new IllegalArgumentException(field + " is required");
        return value;
    }

    /** A present string, which may be empty. */
    public static String requiredStringAllowEmpty(String json, String field) {
        Object value = field(json, field);
        // A JSON null parses to the NULL marker, not a String, so a present null fails here as
        // "must be a string".
        if (!(value instanceof String)) throw new IllegalArgumentException(field + " must be a string");
        return (String) value;
    }

    public static boolean requiredBoolean(String json, String field) {
        Object value = field(json, field);
        // Only true or false literals pass; the string "true" is rejected.
        if (!(value instanceof Boolean)) throw new IllegalArgumentException(field + " must be a boolean");
        return (Boolean) value;
    }

    public static long requiredLong(String json, String field) {
        // Only integer literals pass: 42 gives 42, while 42.0, 4e1 or "42" are rejected by toLong.
        return toLong(field(json, field), field);
    }

    public static String requiredObject(String json, String field) {
        Object value = field(json, field);
        // Returns the nested object's own source text rather than a map, so further reads parse it
        // again.
        if (!(value instanceof Obj)) throw new IllegalArgumentException(field + " must be an object");
        return ((Obj) value).raw;
    }

    /** The string value, or null when the field is absent or null. */
    public static String stringField(String json, String field) {
        // An absent field, a JSON null or text that is not a JSON object all give null; a present
        // value of another type still throws.
        Object value = optional(json, field);
        if (value == null) return null;
        if (!(value instanceof String)) throw new IllegalArgumentException(field + " must be a string");
        return (String) value;
    }

    public static Long longField(String json, String field) {
        Object value = optional(json, field);
        return value == null ? null : toLong(value, field);
    }

    public static Boolean booleanField(String json, String field) {
        Object value = optional(json, field);
        if (value == null) return null;
        if (!(value instanceof Boolean)) throw new IllegalArgumentException(field + " must be a boolean");
        return (Boolean) value;
    }

    /** The object's JSON text, or null when the field is absent or holds no object. */
    public static String objectField(String json, String field) {
        Object value = optional(json, field);
        // Unlike the other optional readers, this never throws on a wrong type: an array or string
        // value also gives null.
        return value instanceof Obj ? ((Obj) value).raw : null;
    }

    /** True when the field is present with a JSON null. */
    public static boolean isNullField(String json, String field) {
        // An absent key gives false, since get returns Java null rather than NULL; unlike the
        // optional readers, non-object text throws here.
        return parseObject(json).get(field) == NULL;
    }

    public static boolean isArrayField(String json, String field) {
        // Any array, even an empty one, parses to a List and gives true; an absent field or
        // another type gives false.
        return parseObject(json).get(field) instanceof List<?>;
    }

    /** A present array whose items are all objects, as their JSON texts. */
    public static List<String> objectArray(String json, String field) {
        List<String> out = new ArrayList<>();
        // An empty array gives an empty list; a single non-object item fails the whole call.
        for (Object item : array(json, field)) {
            if (!(item instanceof Obj)) throw new IllegalArgumentException(field + " must hold objects");
            out.add(((Obj) item).raw);
        }
        return out;
    }

    /** A present array whose items are all strings. */
    public static List<String> stringArray(String json, String field) {
        List<String> out = new ArrayList<>();
        for (Object item : array(json, field)) {
            if (!(item instanceof String)) throw new IllegalArgumentException(field + " must hold strings");
            out.add((String) item);
        }
        return out;
    }

    /** The root object's keys in document order; a repeated key is listed each time. */
    public static List<String> objectKeys(String json) {
        // Copies the parsed key list, which unlike the field map keeps repeats, so an allowed-key
        // check sees every key as written.
        return new ArrayList<>(parse(json).keys);
    }

    /** The keys of every object nested below the root, in arrays too. */
    public static List<String> nestedObjectKeys(String json) {
        List<String> out = new ArrayList<>();
        // Walks the map's values, so for a repeated root key only its last value is searched.
        for (Object value : parseObject(json).values()) collectKeys(value, out);
        return out;
    }

    /** The root's keys followed by those of every nested object. */
    public static List<String> objectKeysDeep(String json) {
        // Parses the text twice, once per helper, and returns a fresh modifiable list.
        List<String> out = objectKeys(json);
        out.addAll(nestedObjectKeys(json));
        return out;
    }

    /**
     * Depth-first: an object's own keys come before those of objects inside it, arrays are walked
     * item by item, and scalars add nothing. For {"a":{"b":1,"c":[{"d":2}]}} the nested keys are
     * b, c, d.
     */
    private static void collectKeys(Object value, List<String> out) {
        if (value instanceof Obj) {
            out.addAll(((Obj) value).keys);
            for (Object nested : ((Obj) value).fields.values()) collectKeys(nested, out);
        } else if (value instanceof List<?>) {
            for (Object item : (List<?>) value) collectKeys(item, out);
        }
    }

    private static List<?> array(String json, String field) {
        Object value = field(json, field);
        if (!(value instanceof List<?>)) throw new IllegalArgumentException(field + " must be an array");
        return (List<?>) value;
    }

    private static Object field(String json, String field) {
        Map<String, Object> fields = parseObject(json);
        // containsKey rather than get, so a present null passes here and is left for the typed
        // reader to reject.
        if (!fields.containsKey(field)) throw new IllegalArgumentException(field + " is required");
        return fields.get(field);
    }

    private static Object optional(String json, String field) {
        Map<String, Object> fields;
        try {
            fields = parseObject(json);
        } catch (IllegalArgumentException notAnObject) {
            return null;
        }
        Object value = fields.get(field);
        return value == NULL ? null : value;
    }

    private static long toLong(Object value, String field) {
        // Numbers with a fraction or exponent parse to Double, not Num, so they fail this check.
        if (!(value instanceof Num)) throw new IllegalArgumentException(field + " must be an integer");
        try {
            // Overflow lands here: 9223372036854775808 is a valid Num but exceeds Long.MAX_VALUE,
            // so it fails as not an integer.
            return Long.parseLong(((Num) value).raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " must be an integer", e);
        }
    }

    private static Map<String, Object> parseObject(String json) {
        return parse(json).fields;
    }

    private static Obj parse(String json) {
        if (json == null) throw new IllegalArgumentException("JSON object is required");
        Parser parser = new Parser(json);
        Object value = parser.value();
        // Whitespace after the value is allowed but nothing else, so {"a":1} x fails here.
        parser.skipWhitespace();
        if (parser.position != json.length()) throw new IllegalArgumentException("Unexpected trailing JSON content");
        // A well-formed root that is not an object, such as [1], fails with the same message as
        // null text.
        if (!(value instanceof Obj)) throw new IllegalArgumentException("JSON object is required");
        return (Obj) value;
    }

    /** A repeated key keeps each mention in keys; its last value wins in fields. */
    private static final class Obj {
        /**
         * Every key as written, repeats included, for objectKeys and collectKeys.
         */
        final List<String> keys = new ArrayList<>();
        /**
         * Insertion order; a repeated key keeps its first position while put replaces the value.
         */
        final Map<String, Object> fields = new LinkedHashMap<>();
        /**
         * Set once the closing brace is read: the exact source slice from { to }, inner whitespace
         * kept.
         */
        String raw;
    }

    private static final class Num {
        /**
         * Digits kept as text so toLong parses them only when a caller asks, and can report
         * overflow then.
         */
        final String raw;

        Num(String raw) {
            this.raw = raw;
        }
    }

    private static final class Parser {
        private final String input;
        /**
         * Cursor shared by every parse step; each step advances it past what it consumed.
         */
        private int position;

        Parser(String input) {
            this.input = input;
        }

        /**
         * Dispatches on the first non-blank character; anything that is not a structure, string or
         * literal is tried as a number, which throws when no digits follow.
         */
        Object value() {
            skipWhitespace();
            if (position >= input.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            char c = input.charAt(position);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            // Matches the word by prefix only, so a letter right after it is left for the next
            // expect or the trailing-content check to reject.
            if (input.startsWith("true", position)) return literal(4, Boolean.TRUE);
            if (input.startsWith("false", position)) return literal(5, Boolean.FALSE);
            if (input.startsWith("null", position)) return literal(4, NULL);
            return number();
        }

        private Object literal(int length, Object value) {
            position += length;
            return value;
        }

        private Obj object() {
            // Taken before the brace is consumed so raw includes both braces.
            int start = position;
            expect('{');
            Obj out = new Obj();
            skipWhitespace();
            // {} skips the loop; otherwise each round needs a quoted key, so a trailing comma, as
            // in {"a":1,}, fails in string()'s expect.
            if (!consume('}')) {
                do {
                    skipWhitespace();
                    String key = string();
                    skipWhitespace();
                    expect(':');
                    // The key is recorded before its value is parsed; a repeat adds another list
                    // entry while put overwrites the earlier value.
                    out.keys.add(key);
                    out.fields.put(key, value());
                    skipWhitespace();
                } while (consume(','));
                expect('}');
            }
            out.raw = input.substring(start, position);
            return out;
        }

        private List<Object> array() {
            expect('[');
            List<Object> out = new ArrayList<>();
            skipWhitespace();
            // [] returns at once; a trailing comma, as in [1,], sends ']' to value() and fails in
            // number().
            if (consume(']')) return out;
            do {
                out.add(value());
                skipWhitespace();
            } while (consume(','));
            expect(']');
            return out;
        }

        /**
         * Stops at the first unescaped quote; raw characters below 0x20 are rejected and backslash
         * escapes are decoded.
         */
        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (position < input.length()) {
                char c = input.charAt(position++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw new IllegalArgumentException("Invalid JSON string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // A backslash as the last character breaks out to the unterminated-string error.
                if (position >= input.length()) break;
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
                        try {
                            out.append((char) Integer.parseInt(input.substring(position, position + 4), 16));
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Invalid unicode escape", e);
                        }
                        position += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid JSON escape");
                }
            }
            throw new IllegalArgumentException("Unterminated JSON string");
        }

        /**
         * Reads an optional minus, integer digits, an optional fraction and an optional exponent.
         * The integer digits are checked last, so "-" alone or ".5" fail as "Invalid JSON value".
         * -12 becomes a Num, while -1.5 and 1e3 become Doubles.
         */
        private Object number() {
            int start = position;
            consume('-');
            int digits = digits();
            boolean integer = true;
            if (consume('.')) {
                integer = false;
                if (digits() == 0) throw new IllegalArgumentException("Invalid JSON number");
            }
            if (position < input.length() && (input.charAt(position) == 'e' || input.charAt(position) == 'E')) {
                integer = false;
                position++;
                // The exponent takes at most one sign, + or -.
                if (!consume('+')) consume('-');
                if (digits() == 0) throw new IllegalArgumentException("Invalid JSON number");
            }
            if (digits == 0) throw new IllegalArgumentException("Invalid JSON value");
            String raw = input.substring(start, position);
            return integer ? new Num(raw) : Double.valueOf(raw);
        }

        private int digits() {
            int start = position;
            while (position < input.length() && input.charAt(position) >= '0' && input.charAt(position) <= '9') {
                position++;
            }
            return position - start;
        }

        void skipWhitespace() {
            while (position < input.length()) {
                char c = input.charAt(position);
                // Only space, tab, newline and carriage return count as whitespace.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
                position++;
            }
        }

        /**
         * consume reports whether the character was there without failing; expect turns a miss
         * into an IllegalArgumentException.
         */
        private boolean consume(char expected) {
            if (position < input.length() && input.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!consume(expected)) throw new IllegalArgumentException("Expected '" + expected + "' in JSON");
        }
    }
}
