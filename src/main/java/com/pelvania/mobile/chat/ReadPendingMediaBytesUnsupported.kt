/*
 * Function reading pending media bytes by path; typed Nothing, it never returns normally.
 */
package com.pelvania.mobile.chat

private object ReadPendingMediaBytesUnsupported : (String) -> Nothing {
    override fun invoke(path: String): Nothing = unsupported("readPendingMediaBytes")
}
