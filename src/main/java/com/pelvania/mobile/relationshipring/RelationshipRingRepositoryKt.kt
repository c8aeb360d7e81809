/*
 * URL-encodes strings as UTF-8 for query and path use.
 */
@file:JvmName("RelationshipRingRepositoryKt")

package com.pelvania.mobile.relationshipring

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun encodeQueryValue(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * Form encoding writes spaces as "+", so "a b" becomes "a%20b"; a literal "+" was already "%2B".
 */
internal fun encodePathValue(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
