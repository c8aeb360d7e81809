/*
 * Percent-encodes strings for form or query components and for URL path segments, and decodes
 * form-encoded text. Both encoders share percentEncode, which works on the UTF-8 bytes of the
 * input and differs only in how form mode treats '*' and spaces. formDecode reverses the form
 * variant. Null input throws IllegalArgumentException in every public method.
 */
package com.platform.sdk.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class PlatformUrlEncoding {
    private PlatformUrlEncoding() {
    }

    /**
     * Form mode leaves '*' literal and turns spaces into '+', so "a b/é" becomes "a+b%2F%C3%A9".
     */
    public static String formComponent(String value) {
        return percentEncode(value, true);
    }

    /**
     * Spaces become "%20" and '*' becomes "%2A", since only unreserved characters pass through.
     */
    public static String pathSegment(String value) {
        return percentEncode(value, false);
    }

    public static String formDecode(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value is required");
        }
        StringBuilder decoded = new StringBuilder();
        int index = 0;
        while (index < value.length()) {
            char current = value.charAt(index);
            if (current == '+') {
                decoded.append(' ');
                index++;
                continue;
            }
            if (current == '%') {
                // Consecutive escapes are collected as bytes and decoded together, so "%C3%A9"
                // yields one "é" rather than two broken characters. Bytes that are not valid UTF-8
                // come out as replacement characters.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while (index < value.length() && value.charAt(index) == '%') {
                    // Two characters must follow each '%', so "%4" at the end of the input fails.
                    if (index + 2 >= value.length()) {
                        throw new IllegalArgumentException("invalid percent encoding");
                    }
                    int high = Character.digit(value.charAt(index + 1), 16);
                    int low = Character.digit(value.charAt(index + 2), 16);
                    if (high < 0 || low < 0) {
                        throw new IllegalArgumentException("invalid percent encoding");
                    }
                    bytes.write((high << 4) | low);
                    index += 3;
                }
                decoded.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                continue;
            }
            // Any other character, including one that would normally need encoding, is copied
            // unchanged.
            decoded.append(current);
            index++;
        }
        return decoded.toString();
    }

    private static String percentEncode(String value, boolean form) {
        if (value == null) {
            throw new IllegalArgumentException("value is required");
        }
        StringBuilder encoded = new StringBuilder();
        for (byte rawByte : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking makes the byte unsigned, so the bytes of multi-byte UTF-8 characters, which
            // are negative in Java, compare as 128 to 255 and always take the escape branch.
            int current = rawByte & 0xff;
            if (unreserved(current) || (form && current == '*')) {
                encoded.append((char) current);
            } else if (form && current == ' ') {
                encoded.append('+');
            } else {
                encoded.append('%');
                // forDigit gives lowercase hex, so each nibble is upper-cased to produce escapes
                // such as "%2F".
                encoded.append(Character.toUpperCase(Character.forDigit((current >>> 4) & 0x0f, 16)));
                encoded.append(Character.toUpperCase(Character.forDigit(rawByte & 0x0f, 16)));
            }
        }
        return encoded.toString();
    }

    private static boolean unreserved(int current) {
        return (current >= 'a' && current <= 'z')
            || (current >= 'A' && current <= 'Z')
            || (current >= '0' && current <= '9')
            || current == '-'
            || current == '.'
            || current == '_'
            || current == '~';
    }
}
