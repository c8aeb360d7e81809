/*
 * Turns one byte into two hex digits; 0x0a gives "0a".
 */
package com.pelvania.mobile.chat

private val digestByteFormatter = { byte: Byte -> "%02x".format(byte.toInt() and 0xff) }
