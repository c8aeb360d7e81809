package com.pelvania.mobile.handbook

import com.pelvania.mobile.json.SimpleJsonObject

/**
 * Unlike RelationshipHandbookPromisePage, spaceId here may be null.
 */
internal data class RelationshipHandbookRemotePage(
  val id: String,
  val pageKind: String,
  val visibility: String,
  val spaceId: String?,
  val content: SimpleJsonObject,
  val sortOrder: Int,
  val version: Int,
)
