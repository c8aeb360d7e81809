/*
 * Holds the shared authority-host normalizer, which only trims surrounding whitespace.
 */
@file:JvmName("RuntimeConfigProviderKt")

package com.pelvania.mobile.runtime

internal fun normalizeApiAuthorityHost(authorityHost: String): String =
    authorityHost.trim()
