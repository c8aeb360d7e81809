/*
 * Formats one byte as two lowercase hex digits; masking turns -1 into "ff".
 */
package com.pelvania.mobile.chat

private val bytesDigestByteFormatter = { byte: Byte -> "%02x".format(byte.toInt() and 0xff) }
