/*
 * Encodes and decodes base64url text without padding characters, using one alphabet table for
 * encoding and its inverse index for decoding. Decoding is strict: a bad length, a character
 * outside the alphabet or nonzero leftover bits is rejected. As a result, each byte array has
 * exactly one accepted text form.
 */
package com.platform.sdk.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Minimal RFC 4648 base64url codec. */
public final class PlatformBase64Url {
  private static final char[] ENCODE =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
  /**
   * Covers ASCII only; every entry stays -1 except the 64 alphabet characters.
   */
  private static final int[] DECODE = new int[128];

  static {
    Arrays.fill(DECODE, -1);
    for (int index = 0; index < ENCODE.length; index += 1) {
      DECODE[ENCODE[index]] = index;
    }
  }

  private PlatformBase64Url() {}

  /** Encodes bytes without padding. */
  public static String encode(byte[] input) {
    if (input == null) {
      throw new IllegalArgumentException("input is required");
    }
    // Equals ceil(4n/3), the exact unpadded length: 1 byte gives 2 chars, 2 bytes give 3, and 3
    // bytes give 4.
    StringBuilder output = new StringBuilder(((input.length * 4) + 2) / 3);
    for (int index = 0; index < input.length; index += 3) {
      int first = input[index] & 0xff;
      int second = index + 1 < input.length ? input[index + 1] & 0xff : 0;
      int third = index + 2 < input.length ? input[index + 2] & 0xff : 0;
      output.append(ENCODE[first >>> 2]);
      // For the single byte 0x41, both this line and the one above emit index 16, giving "QQ".
      output.append(ENCODE[((first & 0x03) << 4) | (second >>> 4)]);
      if (index + 1 < input.length) {
        output.append(ENCODE[((second & 0x0f) << 2) | (third >>> 6)]);
      }
      if (index + 2 < input.length) {
        output.append(ENCODE[third & 0x3f]);
      }
    }
    return output.toString();
  }

  /** Encodes one UTF-8 value without padding. */
  public static String encodeUtf8(String value) {
    if (value == null) {
      throw new IllegalArgumentException("value is required");
    }
    return encode(value.getBytes(StandardCharsets.UTF_8));
  }

  /** Decodes an unpadded base64url value. */
  public static byte[] decode(String value) {
    // A length of 4k+1 leaves one 6-bit group, too few bits to form a byte.
    if (value == null || value.length() % 4 == 1) {
      throw new IllegalArgumentException("invalid base64url value");
    }
    if (value.isEmpty()) {
      return new byte[0];
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream((value.length() * 3) / 4);
    int buffer = 0;
    int bitCount = 0;
    for (int index = 0; index < value.length(); index += 1) {
      char current = value.charAt(index);
      if (current >= DECODE.length || DECODE[current] < 0) {
        throw new IllegalArgumentException("invalid base64url value");
      }
      // High bits shifting out of the int do no harm, because only the low bitCount+8 bits are
      // ever read.
      buffer = (buffer << 6) | DECODE[current];
      bitCount += 6;
      while (bitCount >= 8) {
        bitCount -= 8;
        output.write((buffer >>> bitCount) & 0xff);
      }
    }
    // Leftover low bits must be zero: "QQ" decodes to 0x41 with four zero bits left over, while
    // "QR" leaves 0001 and fails.
    if (bitCount > 0 && (buffer & ((1 << bitCount) - 1)) != 0) {
      throw new IllegalArgumentException("invalid base64url padding bits");
    }
    return output.toByteArray();
  }

  /** Decodes one unpadded base64url UTF-8 value. */
  public static String decodeUtf8(String value) {
    return new String(decode(value), StandardCharsets.UTF_8);
  }
}
