@file:JvmName("RelationshipRingRepositoryKt")

package com.pelvania.mobile.relationshipring

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private fun encodeQueryValue(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())

/**
 * URLEncoder writes spaces as "+", which is literal in paths, so "a b" becomes "a%20b".
 */
private fun encodePathValue(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
